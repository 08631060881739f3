/*
 * Handles the /lobby command and its aliases. Players are sent to a random lobby that the ping
 * task last marked as available, while holders of the manage permission can also add, remove and
 * list lobby servers. It reads and changes the shared MainLobby.lobbys map and sends texts from
 * the message class.
 */
package me.elveTix.UltimateBungeeManager.lobbymanager;

import java.util.ArrayList;
import java.util.Random;

import me.elveTix.UltimateBungeeManager.config.message;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class LobbyCmd extends Command {
	
	public LobbyCmd(String name) {
		// Registers hub, leave and randoml as aliases of the same command.
		super(name,"",new String[]{"hub","leave","randoml"});
	}

	@Override
	public void execute(CommandSender cs, String[] args) {
		// Without the manage permission, only a bare command from a player does anything;
		// arguments or a console sender get no reply.
		if(!cs.hasPermission("ultimatebungeemanager.managelobbys")){
			if(args.length == 0 && cs instanceof ProxiedPlayer){
				ProxiedPlayer p = (ProxiedPlayer) cs;
				ServerInfo si = getRandomLobby();
				if(si == null){
					cs.sendMessage(new TextComponent(message.nolobby));
				}else{
					cs.sendMessage(new TextComponent(message.lobbyconnect));
					p.connect(si);
				}
			}
			return;
		}else{
			// A first argument other than add, del or list falls through every branch and sends
			// nothing.
			if(args.length > 0){
				if(args[0].equalsIgnoreCase("add")){
					if(args.length == 1){
						cs.sendMessage(new TextComponent("§cUsage: /lobby add <Server>"));
						return;
					}
					String name = args[1];
					ServerInfo si = ProxyServer.getInstance().getServerInfo(name);
					if(si == null){
						cs.sendMessage(new TextComponent(message.noserverforname.replace("<server>", name)));
						return;
					}
					// New lobbies start as unavailable and become pickable only after the next
					// ping, at most three seconds later; re-adding an existing lobby resets it to
					// false.
					MainLobby.lobbys.put(si, false);
					cs.sendMessage(new TextComponent(message.lobbyadded.replace("<server>", name)));
					return;
				}
				if(args[0].equalsIgnoreCase("del")){
					if(args.length == 1){
						cs.sendMessage(new TextComponent("§cUsage: /lobby del <Server>"));
						return;
					}
					String name = args[1];
					ServerInfo si = ProxyServer.getInstance().getServerInfo(name);
					if(si == null){
						cs.sendMessage(new TextComponent(message.noserverforname.replace("<server>", name)));
						return;
					}
					MainLobby.lobbys.remove(si);
					cs.sendMessage(new TextComponent(message.lobbyremoved.replace("<server>", name)));
					return;
				}
				if(args[0].equalsIgnoreCase("list")){
					for(ServerInfo si : MainLobby.lobbys.keySet()){
						if(MainLobby.lobbys.get(si)){
							// Online means the last ping answered and the server had free slots.
							// replaceAll takes a regex, and these placeholders contain no regex
							// special characters.
							cs.sendMessage(new TextComponent(message.lobbylist.replace("<server>", si.getName()).replaceAll("<players>", si.getPlayers().size()+"").replaceAll("<status>", "§aOnline")));
						}else{
							cs.sendMessage(new TextComponent(message.lobbylist.replace("<server>", si.getName()).replaceAll("<players>", si.getPlayers().size()+"").replaceAll("<status>", "§4Offline")));
						}
					}
					return;
				}
			}else{
				if(cs instanceof ProxiedPlayer){
					ProxiedPlayer p = (ProxiedPlayer) cs;
					ServerInfo si = getRandomLobby();
					if(si == null){
						cs.sendMessage(new TextComponent(message.nolobby));
					}else{
						cs.sendMessage(new TextComponent(message.lobbyconnect));
						p.connect(si);
					}
				}
			}
		}
	}
	
	/**
	 * Picks uniformly among lobbies marked true. For example, with three lobbies of which two are
	 * true, nextInt(2) returns index 0 or 1. It returns null when none is available, which callers
	 * report with the nolobby message.
	 */
	ServerInfo getRandomLobby(){
		ArrayList<ServerInfo> online = new ArrayList<ServerInfo>();
		for(ServerInfo si : MainLobby.lobbys.keySet()){
			if(MainLobby.lobbys.get(si)){
				online.add(si);
			}
		}
		if(online.isEmpty()){
			return null;
		}
		Random rnd = new Random();
		return online.get(rnd.nextInt(online.size()));
	}

}
