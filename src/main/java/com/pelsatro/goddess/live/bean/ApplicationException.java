/*
 * Exception that carries optional Error details and a href. The two constructors take either a
 * plain message or another exception to wrap. error and href are filled afterwards through their
 * setters.
 */
package com.pelsatro.goddess.live.bean;

public class ApplicationException extends Exception {

    private Error error;
    /**
     * No constructor or setter in this class assigns resource or method, so after either
     * constructor both are null.
     */
    private String resource;
    private String method;
    private String href;

    public ApplicationException(String sMessage) {
        super(sMessage);
    }

    public ApplicationException(Exception ex) {
        super(ex);
    }

    public Error getError() {
        return this.error;
    }

    public String getResource() {
        return resource;
    }

    public String getMethod() {
        return method;
    }

    public void setHref(String url) {
        this.href = url;
    }

    public String getHref() {
        return this.href;
    }

    public void setError(Error error) {
        this.error = error;
    }

    /**
     * Holds name, code, status and message; only code has a setter, so the other three keep their
     * defaults unless written directly to the fields.
     */
    public static class Error {
        private String name;
        private Integer code;
        private Integer status;
        private String message;

        public String getName() {
            return this.name;
        }

        public Integer getCode() {
            return this.code;
        }

        public Integer getStatus() {
            return this.status;
        }

        /**
         * Strips every double quote and stores the result back into message. Repeated calls return
         * the same stripped text; a body without a message gives null.
         */
        public String getMessage() {
            if (this.message != null) {
                this.message = this.message.replaceAll("\"", "");
            }

            return this.message;
        }

        public void setCode(Integer code) {
            this.code = code;
        }
    }
}
