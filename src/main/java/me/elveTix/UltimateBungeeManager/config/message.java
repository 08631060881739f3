/*
 * Loads the plugin's chat messages from messages.yml into static strings, writing a file of
 * defaults first when none exists. load is the entry point and calls createConfig only when the
 * file is missing. Each value has its '&' color codes turned into chat colors before commands send
 * it.
 */
package me.elveTix.UltimateBungeeManager.config;

import java.io.File;
import java.io.IOException;

import me.elveTix.UltimateBungeeManager.MainProxy;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class message {
	
	/**
	 * Callers fill placeholders such as <server>, <players>, <status>, <name>, <player> and <by>
	 * with replace or replaceAll.
	 */
	public static String noperms,nolobby,lobbyconnect,noserverforname,lobbyadded,lobbyremoved,lobbylist,invalidport,serveradded,noplayerfound,sucessfullconected,sucessfullconectedother,connectedfrom;
	
	/**
	 * Reads every message key into its field. Several field names differ from their YAML keys:
	 * noperms comes from "noperm", lobbyconnect from "connectlobby" and sucessfullconected from
	 * "sucessfullconnected".
	 */
	public static void load(MainProxy plugin){
		File f = new File(plugin.getDataFolder(), "messages.yml");
		// Defaults are written only when the file is absent, so edits made to an existing file are
		// kept.
		if(!f.exists()){
			createConfig(plugin);
		}
		try {
			Configuration cfg = ConfigurationProvider.getProvider(YamlConfiguration.class).load(f);
			// Translating '&' turns codes like "&c" into the section-sign color code, so a stored
			// "&cNo Lobby" is sent as red text.
			noperms = ChatColor.translateAlternateColorCodes('&', cfg.getString("noperm"));
			nolobby = ChatColor.translateAlternateColorCodes('&', cfg.getString("nolobby"));
			lobbyconnect = ChatColor.translateAlternateColorCodes('&', cfg.getString("connectlobby"));
			noserverforname = ChatColor.translateAlternateColorCodes('&', cfg.getString("noserverforname"));
			lobbyadded = ChatColor.translateAlternateColorCodes('&', cfg.getString("lobbyadded"));
			lobbyremoved = ChatColor.translateAlternateColorCodes('&', cfg.getString("lobbyremoved"));
			lobbylist = ChatColor.translateAlternateColorCodes('&', cfg.getString("lobbylist"));
			invalidport = ChatColor.translateAlternateColorCodes('&', cfg.getString("invalidport"));
			serveradded = ChatColor.translateAlternateColorCodes('&', cfg.getString("serveradded"));
			noplayerfound = ChatColor.translateAlternateColorCodes('&', cfg.getString("noplayerfound"));
			sucessfullconected = ChatColor.translateAlternateColorCodes('&', cfg.getString("sucessfullconnected"));
			sucessfullconectedother = ChatColor.translateAlternateColorCodes('&',cfg.getString("sucessfullconnectedother"));
			connectedfrom = ChatColor.translateAlternateColorCodes('&',cfg.getString("connectedfrom"));
		} catch (IOException e) {
			// If reading fails, the fields keep their earlier values, which are null on the first
			// load.
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates messages.yml and fills it with the thirteen default messages, overwriting any of
	 * those keys already in the file; load calls it only when no file exists.
	 */
	public static void createConfig(MainProxy plugin){
		File f = new File(plugin.getDataFolder(), "messages.yml");
		try {
			// createNewFile makes an empty file so the provider has something to load, and it does
			// nothing if the file already exists.
			f.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			Configuration cfg = ConfigurationProvider.getProvider(YamlConfiguration.class).load(f);
			cfg.set("noperm", "&a&lUltimateBungeeManager &8&l> &cSoryy but you dont have permissions to do this!");
			cfg.set("nolobby", "&a&lUltimateBungeeManager &8&l> &cNo Lobby available!");
			cfg.set("connectlobby", "&c&lUltimateBungeeManager &8&l> &aConnecting to Lobby...");
			cfg.set("noserverforname", "&a&lUltimateBungeeManager &8&l> &cCould not find a Server with Name: &6<server>");
			cfg.set("lobbyadded", "&c&lUltimateBungeeManager &8&l> &aSuccessfully added Server &6 <server> &ato Lobbys");
			cfg.set("lobbyremoved", "&c&lUltimateBungeeManager &8&l> &aSuccessfully removed Server &6 <server> &afrom Lobbys");
			cfg.set("lobbylist", "&a&lUltimateBungeeManager &8&l> &6<server> &b| &a<players> Player &b| <status>");
			cfg.set("invalidport", "&a&lUltimateBungeeManager &8&l> &cInvalid port! The Port must be a Number!");
			cfg.set("serveradded", "&c&lUltimateBungeeManager &8&l> &aSucessfully added Server <server>");
			cfg.set("noplayerfound", "&a&lUltimateBungeeManager &8&l> &cNo Player with the Name &b<name> &cfound");
			cfg.set("sucessfullconnected", "&a&lUltimateBungeeManager &8&l> &6Succesfully connected to &e<server>&6!");
			cfg.set("sucessfullconnectedother", "&a&lUltimateBungeeManager &8&l> &6Succesfully connected Player &b<player> &6to &e<server>&6!");
			cfg.set("connectedfrom", "&a&lUltimateBungeeManager &8&l> &6You were connected to &b<server> &6by &b<by>");
			// Saving writes the defaults to disk; load then reads them back from this same file.
			ConfigurationProvider.getProvider(YamlConfiguration.class).save(cfg, f);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
