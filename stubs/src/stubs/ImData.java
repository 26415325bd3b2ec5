// Part of the stand-in for the QQ IM server (see ImServer): the accounts, buddy groups, remarks and QQ
// groups it serves, read from a plain text file (UTF-8). Changes made by clients stay in memory only.
//
// File format: '#' starts a comment; "account <uin>" or "qqgroup <number>" opens a block; inside a block
// every line is "key = value" (leading blanks ignored).
//   account keys: password, nickname, face (face index), level (QQ level), signature, city, province,
//                 mobile (the bound phone number: the buddy shows as reachable by SMS),
//                 country, auth (any | verify | deny | question), question, answer, captcha (yes/no),
//                 "buddygroup <name> = uin, uin, ..." (the first one is group slot 0, the next slot 1, ...),
//                 "remark <uin> = text"
//   qqgroup keys: name, face, owner, notice, members = uin, uin, ...
package stubs;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class ImData {
    static final int SLOTS = 16;

    static final class Account {
        final long uin;
        String password = "";
        String nickname = "";
        String signature = "";
        String city = "";
        String province = "";
        String country = "";
        String auth = "any";
        String question = "";
        String answer = "";
        boolean captcha;
        int face;
        int level;
        String mobile = "";
        // buddy group names by slot ("" = unused slot; slot 0 is the default group)
        final String[] groupNames = new String[SLOTS];
        // buddy uin -> group slot, in list order
        final Map<Long, Integer> buddies = new LinkedHashMap<Long, Integer>();
        final Map<Long, String> remarks = new TreeMap<Long, String>();
        final Set<Long> blocked = new HashSet<Long>();
        // bumped whenever the buddy list or the profile changes
        int listVersion = 1;
        int profileVersion = 1;

        Account(long uin) {
            this.uin = uin;
            for (int i = 0; i < SLOTS; i++)
                groupNames[i] = "";
            groupNames[0] = "我的好友";
        }

        List<Long> buddyList() {
            return new ArrayList<Long>(buddies.keySet());
        }
    }

    static final class QGroup {
        final long id;
        String name = "";
        String notice = "";
        int face;
        long owner;
        final List<Long> members = new ArrayList<Long>();

        QGroup(long id) {
            this.id = id;
        }
    }

    final Map<Long, Account> accounts = new TreeMap<Long, Account>();
    final Map<Long, QGroup> groups = new TreeMap<Long, QGroup>();

    static ImData load(String path) throws IOException {
        ImData d = new ImData();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
        try {
            Account acc = null;
            QGroup grp = null;
            int nextSlot = 0;
            Map<Account, List<long[]>> refs = new LinkedHashMap<Account, List<long[]>>();
            String line;
            int no = 0;
            while ((line = in.readLine()) != null) {
                no++;
                int hash = line.indexOf('#');
                if (hash >= 0)
                    line = line.substring(0, hash);
                line = line.trim();
                if (line.length() == 0)
                    continue;
                String where = path + ":" + no + ": ";
                int eq = line.indexOf('=');
                if (eq < 0) {
                    String[] w = line.split("\\s+");
                    if (w.length != 2)
                        throw new IOException(where + "expected 'account <uin>', 'qqgroup <number>' or 'key = value'");
                    long id = number(w[1], where);
                    if (w[0].equals("account")) {
                        if (d.accounts.containsKey(id))
                            throw new IOException(where + "account " + id + " twice");
                        acc = new Account(id);
                        d.accounts.put(id, acc);
                        refs.put(acc, new ArrayList<long[]>());
                        grp = null;
                        nextSlot = 0;
                    } else if (w[0].equals("qqgroup")) {
                        grp = new QGroup(id);
                        d.groups.put(id, grp);
                        acc = null;
                    } else {
                        throw new IOException(where + "unknown block '" + w[0] + "'");
                    }
                    continue;
                }
                String key = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                if (acc != null) {
                    if (key.startsWith("buddygroup")) {
                        if (nextSlot >= SLOTS)
                            throw new IOException(where + "more than " + SLOTS + " buddy groups");
                        String name = key.substring("buddygroup".length()).trim();
                        acc.groupNames[nextSlot] = name;
                        for (long uin : numbers(value, where))
                            refs.get(acc).add(new long[] {uin, nextSlot, no});
                        nextSlot++;
                    } else if (key.startsWith("remark ")) {
                        acc.remarks.put(number(key.substring(7).trim(), where), value);
                    } else if (key.equals("password")) {
                        acc.password = value;
                    } else if (key.equals("nickname")) {
                        acc.nickname = value;
                    } else if (key.equals("signature")) {
                        acc.signature = value;
                    } else if (key.equals("city")) {
                        acc.city = value;
                    } else if (key.equals("province")) {
                        acc.province = value;
                    } else if (key.equals("country")) {
                        acc.country = value;
                    } else if (key.equals("face")) {
                        acc.face = (int) number(value, where);
                    } else if (key.equals("mobile")) {
                        acc.mobile = value;
                    } else if (key.equals("level")) {
                        acc.level = (int) number(value, where);
                    } else if (key.equals("auth")) {
                        if (!value.equals("any") && !value.equals("verify") && !value.equals("deny") && !value.equals("question"))
                            throw new IOException(where + "auth is any, verify, deny or question");
                        acc.auth = value;
                    } else if (key.equals("question")) {
                        acc.question = value;
                    } else if (key.equals("answer")) {
                        acc.answer = value;
                    } else if (key.equals("captcha")) {
                        acc.captcha = value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true");
                    } else {
                        throw new IOException(where + "unknown account key '" + key + "'");
                    }
                } else if (grp != null) {
                    if (key.equals("name")) {
                        grp.name = value;
                    } else if (key.equals("notice")) {
                        grp.notice = value;
                    } else if (key.equals("face")) {
                        grp.face = (int) number(value, where);
                    } else if (key.equals("owner")) {
                        grp.owner = number(value, where);
                    } else if (key.equals("members")) {
                        grp.members.addAll(numbers(value, where));
                    } else {
                        throw new IOException(where + "unknown qqgroup key '" + key + "'");
                    }
                } else {
                    throw new IOException(where + "'" + key + "' outside an account or qqgroup block");
                }
            }
            for (Map.Entry<Account, List<long[]>> e : refs.entrySet())
                for (long[] r : e.getValue()) {
                    if (!d.accounts.containsKey(r[0]))
                        throw new IOException(path + ":" + r[2] + ": buddy " + r[0] + " is no account of the file");
                    e.getKey().buddies.put(r[0], (int) r[1]);
                }
            for (QGroup g : d.groups.values())
                for (long m : g.members)
                    if (!d.accounts.containsKey(m))
                        throw new IOException(path + ": qqgroup " + g.id + ": member " + m + " is no account of the file");
            return d;
        } finally {
            in.close();
        }
    }

    private static long number(String s, String where) throws IOException {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            throw new IOException(where + "not a number: '" + s + "'");
        }
    }

    private static List<Long> numbers(String s, String where) throws IOException {
        List<Long> out = new ArrayList<Long>();
        for (String part : s.split("[,\\s]+"))
            if (part.length() > 0)
                out.add(number(part, where));
        return out;
    }
}
