/*
 * Looks up player UUIDs from names, and current names from UUIDs, over HTTP. Each static lookup
 * returns null after printing the error when neither service gives a parsable answer. Lookups read
 * one or three response lines and parse them. Any exception on the first path, including a parse
 * failure, moves control to the second. The overloads taking a UUID or a ProxiedPlayer either
 * delegate to the string versions or answer without a request.
 */
package me.elveTix.UltimateBungeeManager.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * Resolves Minecraft names and UUIDs over HTTP. The Mojang API is tried first, and a second
 * service is used only when that fails.
 */
public class UUIDHandler {
    public static UUID getUUID(String player){
        // Double quotes are removed from the name before it goes into the URL path.
        player = player.replaceAll("\"","");
        try {
            URLConnection connection = new URL("https://api.mojang.com/users/profiles/minecraft/"+player).openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String toparse = reader.readLine();
            reader.close();
            // toString on the JSON element keeps the quotes. Only the first response line is read,
            // so the body must be single-line JSON.
            String digits = new JsonParser().parse(toparse).getAsJsonObject().get("id").toString();
            // strip the surrounding quotes of the JSON string
            digits = digits.substring(1, digits.length()-1);
            // insert dashes into the undashed hex id
            String uuid = digits.replaceAll("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5");
            // For example, the id 0123456789abcdef0123456789abcdef becomes
            // 01234567-89ab-cdef-0123-456789abcdef, the form UUID.fromString accepts. An id that
            // is not 32 word characters is left unchanged by the regex, and fromString then
            // throws.
            return UUID.fromString(uuid);
        } catch (Exception e0){
            try {
                URLConnection connection = new URL("http://craftapi.com/api/user/uuid/"+player).openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                // the uuid is on the third line of the response
                reader.readLine();
                reader.readLine();
                String toparse = reader.readLine();
                reader.close();
                System.out.println(toparse);
                // The indented "uuid" key prefix is stripped first, then every remaining quote,
                // leaving the undashed id to be dashed the same way as on the first path.
                String digits = toparse.replaceAll("    \"uuid\": \"","");
                digits = digits.replaceAll("\"","");
                String uuid = digits.replaceAll("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5");
                return UUID.fromString(uuid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached only when both lookups failed.
        return null;
    }
    public static UUID getUUID(ProxiedPlayer proxiedPlayer){
        // No request is made, since the proxy already knows the id of a connected player.
        return proxiedPlayer.getUniqueId();
    }
    public static String getPlayer(String uuid){
        // The lookup paths take the undashed form, so 01234567-89ab-cdef-0123-456789abcdef becomes
        // 0123456789abcdef0123456789abcdef.
        uuid = uuid.replaceAll("-","");
        try {
            URLConnection connection = new URL("https://api.mojang.com/user/profiles/" + uuid + "/names").openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            // The name history runs from the first name to the current one, the last entry.
            JsonArray names = (new JsonParser().parse(reader.readLine())).getAsJsonArray();
            reader.close();
            // An empty history makes get(-1) throw, which is caught and falls through to the
            // second service.
            return names.get(names.size()-1).getAsJsonObject().get("name").getAsString();
        } catch (Exception e0){
            try {
                URLConnection connection = new URL("http://craftapi.com/api/user/namehistory/" + uuid).openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                // The second service's name history is parsed the same way, also from a single
                // line.
                JsonArray names = (new JsonParser().parse(reader.readLine())).getAsJsonArray();
                reader.close();
                return names.get(names.size()-1).getAsJsonObject().get("name").getAsString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    public static String getPlayer(UUID uuid){
        // UUID.toString gives the dashed form, which getPlayer strips again.
        return getPlayer(uuid.toString());
    }
    /**
     * Matches getPlayer on the Mojang path and differs only in the fallback, which reads a
     * username field instead of a name history.
     */
    public static String getPlayerName(String uuid){
        uuid = uuid.replaceAll("-","");
        try {
            URLConnection connection = new URL("https://api.mojang.com/user/profiles/" + uuid + "/names").openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            JsonArray names = (new JsonParser().parse(reader.readLine())).getAsJsonArray();
            reader.close();
            return names.get(names.size()-1).getAsJsonObject().get("name").getAsString();
        } catch (Exception e0){
            try {
                URLConnection connection = new URL("http://craftapi.com/api/user/username/" + uuid).openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                // the username is on the third line of the response
                reader.readLine();
                reader.readLine();
                String name = reader.readLine();
                reader.close();
                name = name.replaceAll("    \"username\": \"","");
                name = name.replaceAll("\"","");
                // After the key prefix and quotes are gone, every space is removed as well.
                return name.replaceAll(" ","");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    public static String getPlayerName(UUID uuid){
        // Delegates with the dashed string form, which getPlayerName strips.
        return getPlayerName(uuid.toString());
    }
}
