// Stand-in for the TV service's server (test only): the data it holds, read from stubs/seed.json.
// Field names are the seed file's keys (Gson). TvServer.reset() reads the file again.
package tvstub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Data {
    Map<String, String> config = new LinkedHashMap<>();   // about-us texts: LXWM, CDXS, DQXS, GYWM
    App app = new App();                                  // newest app version the server offers
    Trial trial = new Trial();                            // package and days a new registration gets
    int registrationsPerDevice = 3;                       // more registrations from one MAC: 1107
    int nextUserId = 10000101;
    List<Fip> fips = new ArrayList<>();                   // stream servers handed out with user data
    List<Pkg> packages = new ArrayList<>();
    List<Group> groups = new ArrayList<>();
    List<String> programmes = new ArrayList<>();          // EPG titles, dealt out per channel
    List<TvServer.Account> users = new ArrayList<>();
    List<Card> cards = new ArrayList<>();
    List<Push> push = new ArrayList<>();

    static final class App { int code = 1; String name = "1.0"; boolean forced; }
    static final class Trial { int pkId = 1; int days = 3; }
    static final class Fip { String ip; String port; String type; }
    static final class Pkg { int id; String name; String pwd = ""; List<Integer> groups = new ArrayList<>(); }
    static final class Group { int id; String name; String pass = ""; List<Channel> channels = new ArrayList<>(); }
    static final class Channel { int id; int tvnum; String name, nameAS, nameTW, nameEN, filmid; }
    static final class Device {
        String mac, sign;
        Device() {}
        Device(String mac, String sign) { this.mac = mac; this.sign = sign; }
    }
    static final class Card {
        String number, password; int days; int pkId = 1;
        String app;      // package name the card is sold for (null: any)
        String usedBy;   // user ID once used
    }
    static final class Push {
        String user;     // user ID, or null for everyone
        int type; String msg;
        Set<String> deliveredTo = new LinkedHashSet<>();
    }

    /** Fills defaults the file may leave out; passwords in the file are plain and kept as sha256 hex. */
    Data normalize() {
        for (TvServer.Account a : users) {
            if (a.passwordHash == null && a.password != null) a.passwordHash = TvServer.sha256Hex(a.password);
            a.password = null;
            if (a.maxDevices <= 0) a.maxDevices = 1;
            if (a.devices == null) a.devices = new ArrayList<>();
            if (a.packages == null) a.packages = new LinkedHashMap<>();
            for (Device d : a.devices) d.mac = d.mac.toLowerCase();
        }
        for (Group g : groups)
            for (Channel c : g.channels)
                if (c.filmid == null) c.filmid = TvServer.md5Hex("film:" + c.id);
        for (Push p : push) if (p.deliveredTo == null) p.deliveredTo = new LinkedHashSet<>();
        return this;
    }

    TvServer.Account user(String idOrAlias) {
        if (idOrAlias == null || idOrAlias.isEmpty()) return null;
        for (TvServer.Account a : users)
            if (idOrAlias.equals(a.userID) || idOrAlias.equalsIgnoreCase(a.alias)) return a;
        return null;
    }

    Pkg pkg(int id) { for (Pkg p : packages) if (p.id == id) return p; return null; }
    Group group(int id) { for (Group g : groups) if (g.id == id) return g; return null; }
    Card card(String number) { for (Card c : cards) if (c.number.equals(number)) return c; return null; }
}
