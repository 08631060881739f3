/*
 * Keeps the set of lobby servers and whether each can take players, refreshing the flags by
 * pinging every lobby every three seconds on the proxy scheduler. loadCfg fills the map from
 * lobbys.yml and saveCfg writes its server names back. startPing needs MainProxy.instance set, and
 * cancel relies on the task that startPing stores.
 */
package me.elveTix.UltimateBungeeManager.lobbymanager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import me.elveTix.UltimateBungeeManager.MainProxy;
import me.elveTix.UltimateBungeeManager.util.ServerListPing;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class MainLobby {
	
	/**
	 * Maps each lobby to true when its last ping answered with free slots. It is concurrent
	 * because the ping task writes it while commands add, remove and read entries.
	 */
	public static ConcurrentHashMap<ServerInfo,Boolean> lobbys = new ConcurrentHashMap<ServerInfo,Boolean>();
	
	private static ScheduledTask task;
	
	public static void startPing(){
		// Runs first with no delay, then every three seconds.
		task = ProxyServer.getInstance().getScheduler().schedule(MainProxy.instance, new Runnable(){

			@Override
			public void run() {
				List<ServerInfo> infos = new ArrayList<ServerInfo>();
				// Loops over a copy; replace leaves out a lobby that was deleted while it was asked.
				infos.addAll(lobbys.keySet());
				for(ServerInfo info : infos){
					ServerListPing sp = new ServerListPing();
					sp.setAddress(info.getAddress());
					ServerListPing.StatusResponse response = null;
					try {
						 response = sp.fetchData();
					} catch (IOException e) {
						// unreachable server is treated as offline
					}
					if(response != null){
						// A full server counts as unavailable: 19 of 20 players gives true, while
						// 20 of 20 gives false.
						if(response.getPlayers().getOnline() < response.getPlayers().getMax()){
							lobbys.replace(info, true);
						}else{
							lobbys.replace(info, false);
						}
					}else{
						lobbys.replace(info, false);
					}
				}
			}
		}, 0,3, TimeUnit.SECONDS);
	}
	
	public static void cancel(){
		task.cancel();
	}
	
	public static void loadCfg(){
		// Clearing first makes a reload drop lobbies no longer in the file; loaded entries start
		// false until the first ping.
		lobbys.clear();
		File f = new File(MainProxy.instance.getDataFolder(),"lobbys.yml");
		try {
			f.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			Configuration cfg = ConfigurationProvider.getProvider(YamlConfiguration.class).load(f);
			List<String> l = cfg.getStringList("lobbys");
			if(l != null){
				for(String lo : l){
					ServerInfo si = ProxyServer.getInstance().getServerInfo(lo);
					// Names the proxy does not know are logged and skipped, so they are also
					// missing from the next save.
					if(si != null)
					lobbys.put(si, false);
					else System.out.println("Could not found Server: " + lo);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void saveCfg(){
		File f = new File(MainProxy.instance.getDataFolder(),"lobbys.yml");
		try {
			f.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			// The existing file is loaded so that other keys in it survive; only the lobbys list
			// is replaced.
			Configuration cfg = ConfigurationProvider.getProvider(YamlConfiguration.class).load(f);
			List<String> lo = new ArrayList<String>();
			for(ServerInfo si : lobbys.keySet()){
				lo.add(si.getName());
			}
			cfg.set("lobbys", lo);
			ConfigurationProvider.getProvider(YamlConfiguration.class).save(cfg, f);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
