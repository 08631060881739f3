package me.elveTix.UltimateBungeeManager.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Asks a Minecraft server for its status with the server list ping over TCP: a handshake and a
 * status request, answered by one packet that holds the status as JSON.
 */
public class ServerListPing {
    private InetSocketAddress host;
    // Connect and read wait at most this long, so a lobby that is down or silent fails fast.
    private int timeout = 2000;
    private Gson gson = new Gson();

    public void setAddress(InetSocketAddress host){
        this.host = host;
    }

    /**
     * Throws IOException when the server can't be reached, stays silent or answers with anything
     * but a status response.
     */
    public StatusResponse fetchData() throws IOException {
        Socket socket = new Socket();
        try {
            socket.setSoTimeout(timeout);
            socket.connect(host, timeout);
            OutputStream out = socket.getOutputStream();
            // Handshake: protocol version, address, port and next state 1 (status).
            ByteArrayOutputStream handshake = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(handshake);
            writeVarInt(data, 0x00);
            writeVarInt(data, 767);
            byte[] address = host.getHostString().getBytes(StandardCharsets.UTF_8);
            writeVarInt(data, address.length);
            data.write(address);
            data.writeShort(host.getPort());
            writeVarInt(data, 1);
            writeVarInt(out, handshake.size());
            handshake.writeTo(out);
            // Status request: length 1, packet id 0x00 and no payload.
            writeVarInt(out, 1);
            writeVarInt(out, 0x00);
            out.flush();

            DataInputStream in = new DataInputStream(socket.getInputStream());
            int length = readVarInt(in);
            if(length < 1 || length > 0x200000){
                throw new IOException("Invalid packet length " + length);
            }
            byte[] packet = new byte[length];
            in.readFully(packet);
            DataInputStream body = new DataInputStream(new ByteArrayInputStream(packet));
            int id = readVarInt(body);
            if(id != 0x00){
                throw new IOException("Invalid packet id " + id);
            }
            int jsonLength = readVarInt(body);
            if(jsonLength < 1 || jsonLength > body.available()){
                throw new IOException("Invalid string length " + jsonLength);
            }
            byte[] json = new byte[jsonLength];
            body.readFully(json);
            return gson.fromJson(new String(json, StandardCharsets.UTF_8), StatusResponse.class);
        } catch (JsonParseException e){
            throw new IOException("Invalid status response", e);
        } finally {
            socket.close();
        }
    }

    // 7 bits a byte, low bits first; the high bit is set while more bytes follow.
    private int readVarInt(InputStream in) throws IOException {
        int value = 0;
        for(int shift = 0; shift < 35; shift += 7){
            int b = in.read();
            if(b < 0){
                throw new IOException("End of stream inside a VarInt");
            }
            value |= (b & 0x7F) << shift;
            if((b & 0x80) == 0){
                return value;
            }
        }
        throw new IOException("VarInt too big");
    }

    private void writeVarInt(OutputStream out, int value) throws IOException {
        while((value & ~0x7F) != 0){
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    public static class StatusResponse {
        private Players players;

        public Players getPlayers(){
            return players;
        }
    }

    public static class Players {
        private int max;
        private int online;

        public int getMax(){
            return max;
        }
        public int getOnline(){
            return online;
        }
    }
}
