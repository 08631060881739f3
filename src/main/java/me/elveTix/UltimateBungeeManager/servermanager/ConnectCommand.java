/*
 * Sends a player to an address given on the command line without registering that address. The
 * ServerInfo built here has an empty motd, is unrestricted and is never added to the proxy's
 * server map. A fourth argument names the player to move, and that player is told who moved them.
 * Without it the sender is moved, which works only when the sender is a player.
 */
package me.elveTix.UltimateBungeeManager.servermanager;

import java.net.InetSocketAddress;

import me.elveTix.UltimateBungeeManager.config.message;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class ConnectCommand extends Command {
    public ConnectCommand(String name){
        super(name,"ultimatebungeemanager.connectserver",new String[]{"connects","server"});
    }
    public void execute(CommandSender cs, String[] args){
        if(!cs.hasPermission("ultimatebungeemanager.connectserver")){
            cs.sendMessage(new TextComponent(message.noperms));
            return;
        }
        // Three arguments are required: name, ip and port. The name only labels the temporary
        // ServerInfo and the messages.
        if(args.length > 2){
            String name = args[0];
            String ip = args[1];
            String ports = args[2];
            Integer port;
            try{
                port = Integer.parseInt(ports);
            } catch (NumberFormatException e){
                cs.sendMessage(new TextComponent(message.invalidport));
                return;
            }
            ServerInfo info = ProxyServer.getInstance().constructServerInfo(name,new InetSocketAddress(ip,port),"",false);
            // If the named player is not online, the command ends with a not-found message before
            // anyone is moved.
            if(args.length > 3){
                ProxiedPlayer p = ProxyServer.getInstance().getPlayer(args[3]);
                if(p == null){
                    cs.sendMessage(new TextComponent(message.noplayerfound.replace("<name>",args[3])));
                    return;
                }
                p.connect(info);
                cs.sendMessage(new TextComponent(message.sucessfullconectedother.replace("<server>",name).replaceAll("<player>",p.getName())));
                p.sendMessage(new TextComponent(message.connectedfrom.replaceAll("<by>",cs.getName()).replace("<server>",name)));
            } else {
                // The console has no connection to move, so it must name a player instead.
                if(cs instanceof ProxiedPlayer){
                    ProxiedPlayer p = (ProxiedPlayer) cs;
                    p.connect(info);
                    cs.sendMessage(new TextComponent(message.sucessfullconected.replace("<server>",name)));
                } else {
                    cs.sendMessage(new TextComponent("§cYou cant connect to Servers as Console!"));
                    cs.sendMessage(new TextComponent("§cPlease run as Player or specify a Player!"));
                }
            }
        } else {
            cs.sendMessage(new TextComponent("§cUsage: /connectserver <name> <ip> <port> (<player>)"));
        }
    }
}
