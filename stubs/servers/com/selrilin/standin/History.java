/*
 * Stand-in for the SDK's history server (hms), for its tests and example: answers selectchat,
 * selectgroup and selectreceived from the messages the IM stand-in really routed.
 */
package com.selrilin.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class History {
    private final ImServer im;

    History(ImServer im) {
        this.im = im;
    }

    /** A value of the request's flat JSON object, or null. */
    static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        return matcher.find() ? matcher.group(1).trim() : null;
    }

    /**
     * A JSON array of message XML strings. chat: between from and to; group: of the group (its
     * id joined with the app key, as the SDK sends it); received: read receipts to from (from to,
     * if given). Honours begin, end, limit, direction ("1" newest first) and includebegin.
     */
    String select(String kind, String request) {
        String from = field(request, "from");
        String to = field(request, "to");
        List<Xml> found = new ArrayList<Xml>();
        if (kind.equals("selectreceived")) {
            for (Xml receipt : im.readReceipts) {
                if (ImServer.node(receipt.attr("to")).equalsIgnoreCase(from)
                        && (to == null || ImServer.node(receipt.attr("from")).equalsIgnoreCase(to))) {
                    found.add(receipt);
                }
            }
            return toJson(found);
        }
        String group = field(request, "group");
        String room = group == null ? null : group.substring(0, group.lastIndexOf('_')) + "@conference." + ImServer.DOMAIN;
        for (Xml message : im.history) {
            String sender = message.attr("from");
            String receiver = message.attr("to");
            boolean match = room != null
                    ? room.equals(ImServer.bare(sender))
                    : "chat".equals(message.attr("type")) && receiver != null
                    && ((ImServer.node(sender).equalsIgnoreCase(from) && ImServer.node(receiver).equalsIgnoreCase(to))
                    || (ImServer.node(sender).equalsIgnoreCase(to) && ImServer.node(receiver).equalsIgnoreCase(from)));
            if (match) {
                found.add(message);
            }
        }
        return toJson(page(found, request));
    }

    private static List<Xml> page(List<Xml> messages, String request) {
        boolean inverse = "1".equals(field(request, "direction"));
        boolean include = "1".equals(field(request, "includebegin"));
        long begin = field(request, "begin") == null ? -1 : Long.parseLong(field(request, "begin"));
        long end = field(request, "end") == null ? -1 : Long.parseLong(field(request, "end"));
        int limit = Integer.parseInt(field(request, "limit"));
        List<Xml> ordered = new ArrayList<Xml>(messages);
        if (inverse) {
            Collections.reverse(ordered);
        }
        List<Xml> page = new ArrayList<Xml>();
        for (Xml message : ordered) {
            long guid = Long.parseLong(message.attr("guid"));
            long fromBegin = begin == -1 ? 1 : (inverse ? begin - guid : guid - begin);
            long toEnd = end == -1 ? 0 : (inverse ? guid - end : end - guid);
            if ((fromBegin > 0 || (include && fromBegin == 0)) && toEnd >= 0 && page.size() < limit) {
                page.add(message);
            }
        }
        return page;
    }

    private static String toJson(List<Xml> messages) {
        StringBuilder json = new StringBuilder("[");
        for (Xml message : messages) {
            json.append(json.length() > 1 ? "," : "").append('"')
                    .append(message.toString().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return json.append(']').toString();
    }
}
