/*
 * Sets up the plugin when the proxy enables it. It registers the three commands, loads the saved
 * lobby list, starts the status pings and then loads the chat messages. On disable it stops
 * pinging and saves the lobby list.
 */
package me.elveTix.UltimateBungeeManager;

import me.elveTix.UltimateBungeeManager.config.message;
import me.elveTix.UltimateBungeeManager.lobbymanager.LobbyCmd;
import me.elveTix.UltimateBungeeManager.lobbymanager.MainLobby;
import me.elveTix.UltimateBungeeManager.servermanager.AddCommand;
import me.elveTix.UltimateBungeeManager.servermanager.ConnectCommand;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;

public class MainProxy extends Plugin {

	public static MainProxy instance;
	@Override
	public void onEnable() {
		// The data folder must exist before loadCfg and message.load create their YAML files
		// inside it.
		getDataFolder().mkdir();
		// This must be set before MainLobby runs, because its file paths and its scheduler call
		// use this static instance.
		instance = this;
        System.out.println("Enabling UltimateBungeeManager ...");
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new AddCommand("addserver"));
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new ConnectCommand("connectserver"));
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new LobbyCmd("lobby"));
        
        MainLobby.loadCfg();
        MainLobby.startPing();
        
        message.load(this);
        System.out.println("Succesfully Enabled UltimateBungeeManager by ExampleDev!");
	}
	@Override
	public void onDisable() {
		MainLobby.cancel();
		MainLobby.saveCfg();
	}

}
