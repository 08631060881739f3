/*
 * Registers a backend server with the running proxy and writes it to config.yml so it is kept
 * after a restart. The sender's permission is checked first. The arguments are then parsed into a
 * ServerInfo, which goes into the proxy's live server map, and finally the YAML file is loaded,
 * updated and saved.
 */
package me.elveTix.UltimateBungeeManager.servermanager;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

import me.elveTix.UltimateBungeeManager.config.message;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class AddCommand extends Command {
    public AddCommand(String name){
        super(name,"ultimatebungeemanager.addserver",new String[]{"sadd","addserver"});
    }
    public void execute(CommandSender cs, String[] args){
        if(!cs.hasPermission("ultimatebungeemanager.addserver")){
            cs.sendMessage(new TextComponent(message.noperms));
            return;
        }
        if(args.length > 4){
            String name = args[0];
            String ip = args[1];
            String ports = args[2];
            String motd = args[4];
            String restricted = args[3];
            Integer i = 5;
            // the motd may span all remaining arguments
            while (i < args.length){
                motd = motd + " " + args[i];
                i++;
            }
            Integer port;
            try{
                port = Integer.parseInt(ports);
            } catch (NumberFormatException e){
                cs.sendMessage(new TextComponent(message.invalidport));
                return;
            }
            // Boolean.parseBoolean yields true only for "true" in any letter case, so any other
            // text makes the server unrestricted.
            ServerInfo info = ProxyServer.getInstance().constructServerInfo(name,new InetSocketAddress(ip,port),motd,Boolean.parseBoolean(restricted));
            // Map.put replaces any server already registered under the same name.
            ProxyServer.getInstance().getServers().put(name,info);
            try {
                // The file path is relative to the proxy's working directory. An IOException is
                // only printed, and the success message is still sent.
                Configuration cfg = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File("config.yml"));
                cfg.set("servers." + info.getName() + ".motd", info.getMotd());
                cfg.set("servers." + info.getName() + ".address",info.getAddress().getHostString() + ":" + info.getAddress().getPort());
                cfg.set("servers." + info.getName() + ".restricted",Boolean.parseBoolean(restricted));
                ConfigurationProvider.getProvider(YamlConfiguration.class).save(cfg, new File("config.yml"));
            } catch (IOException e) {
                e.printStackTrace();
            }
            cs.sendMessage(new TextComponent(message.serveradded.replace("<server>",name)));
        } else {
            cs.sendMessage(new TextComponent("§cUsage: /addserver <name> <ip> <port> <restricted(true/false)> [motd]"));
        }
    }
}
