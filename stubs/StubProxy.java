/*
 * Stand-in for the BungeeCord proxy, the host program that loads this plug-in (no registry here
 * serves it, only its API). It does the host's part and no more: loads plugins/*.jar with the
 * API's PluginManager, keeps the servers and permissions of config.yml in its working directory,
 * runs scheduled tasks, and reads lines from standard input:
 *   <command>           run as the console, e.g. "lobby list"
 *   <player>: <chat>    that player chatting; "/..." runs his command. He is online from then on.
 *   end                 disables the plug-ins and exits (so does the end of the input)
 * Every message a sender receives is printed as "[<sender>] <legacy text>".
 *
 * Usage, in the run folder: java -cp <test-classes>:<classpath.txt> StubProxy
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * Implements the host side of the BungeeCord API so the plug-in's jar can be loaded and driven
 * from standard input. Players, senders, server infos, tasks and the scheduler are reflection
 * proxies that answer only the methods named for them; any other call throws
 * UnsupportedOperationException. Player moves are recorded in playerServers, which each
 * ServerInfo's getPlayers reads.
 */
public class StubProxy extends ProxyServer {
	private final Logger logger = Logger.getLogger("StubProxy");
	private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
	private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
	private final Map<ProxiedPlayer, ServerInfo> playerServers = new ConcurrentHashMap<>();
	private final Map<String, List<String>> groups = new HashMap<>();
	private final Map<String, List<String>> permissions = new HashMap<>();
	private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
	private final CommandSender console = sender(CommandSender.class, "CONSOLE", node -> true, Map.of());
	private final PluginManager pluginManager;
	private final TaskScheduler scheduler = proxy(TaskScheduler.class, "scheduler", Map.of(
			"schedule", a -> a.length == 5
					? schedule((Plugin) a[0], (Runnable) a[1], (Long) a[2], (Long) a[3], (TimeUnit) a[4])
					: schedule((Plugin) a[0], (Runnable) a[1], (Long) a[2], 0L, (TimeUnit) a[3]),
			"runAsync", a -> schedule((Plugin) a[0], (Runnable) a[1], 0L, 0L, TimeUnit.SECONDS),
			"cancel", a -> {
				((ScheduledTask) a[0]).cancel();
				return null;
			}));
	/**
	 * Command logging is always off, whatever config.yml says, so PluginManager never logs
	 * dispatched commands here.
	 */
	private final ProxyConfig config = proxy(ProxyConfig.class, "config", Map.of("isLogCommands", a -> false));

	StubProxy() throws IOException {
		ProxyServer.setInstance(this);
		File file = new File("config.yml");
		Configuration cfg = file.exists() ? ConfigurationProvider.getProvider(YamlConfiguration.class).load(file) : new Configuration();
		Configuration section = cfg.getSection("servers");
		for (String name : section.getKeys()) {
			String address = section.getString(name + ".address");
			int colon = address.lastIndexOf(':');
			servers.put(name, constructServerInfo(name, new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))),
					section.getString(name + ".motd"), section.getBoolean(name + ".restricted")));
		}
		for (String player : cfg.getSection("groups").getKeys()) {
			groups.put(player.toLowerCase(), cfg.getSection("groups").getStringList(player));
		}
		for (String group : cfg.getSection("permissions").getKeys()) {
			permissions.put(group, cfg.getSection("permissions").getStringList(group));
		}
		pluginManager = new PluginManager(this);
	}

	public static void main(String[] args) throws IOException {
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
		StubProxy proxy = new StubProxy();
		proxy.pluginManager.detectPlugins(proxy.getPluginsFolder());
		proxy.pluginManager.loadPlugins();
		proxy.pluginManager.enablePlugins();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("end")) {
			int colon = line.indexOf(": ");
			CommandSender sender = proxy.console;
			String command = line.trim();
			if (colon > 0 && !line.substring(0, colon).contains(" ")) {
				sender = proxy.player(line.substring(0, colon));
				String chat = line.substring(colon + 2);
				if (!chat.startsWith("/")) {
					System.out.println("<" + sender.getName() + "> " + chat);
					continue;
				}
				command = chat.substring(1);
			}
			if (!command.isEmpty() && !proxy.pluginManager.dispatchCommand(sender, command)) {
				System.out.println("[" + sender.getName() + "] Unknown command: " + command);
			}
		}
		for (Plugin plugin : proxy.pluginManager.getPlugins()) {
			plugin.onDisable();
		}
		proxy.executor.shutdownNow();
		System.exit(0);
	}

	private ProxiedPlayer player(String name) {
		return players.computeIfAbsent(name.toLowerCase(), key -> {
			Set<String> nodes = new HashSet<>();
			List<String> memberOf = new ArrayList<>(groups.getOrDefault(key, List.of()));
			memberOf.add("default");
			for (String group : memberOf) {
				nodes.addAll(permissions.getOrDefault(group, List.of()));
			}
			ProxiedPlayer[] self = new ProxiedPlayer[1];
			// Connecting only records the target and prints a line, at once and without contacting
			// the server. BungeeCord instead opens a connection to the server asynchronously.
			self[0] = sender(ProxiedPlayer.class, name, nodes::contains, Map.of("connect", a -> {
				ServerInfo target = (ServerInfo) a[0];
				playerServers.put(self[0], target);
				System.out.println(name + " connected to " + target.getName() + " (" + target.getSocketAddress() + ")");
				return null;
			}));
			return self[0];
		});
	}

	/** A console or player: prints what it receives, and holds the permission nodes that perm accepts. */
	private static <T extends CommandSender> T sender(Class<T> type, String name, Predicate<String> perm, Map<String, Function<Object[], Object>> more) {
		Map<String, Function<Object[], Object>> methods = new HashMap<>(more);
		methods.put("getName", a -> name);
		methods.put("hasPermission", a -> perm.test((String) a[0]));
		methods.put("sendMessage", a -> {
			Object message = a[0];
			String text = message instanceof String ? (String) message
					: BaseComponent.toLegacyText(message instanceof BaseComponent ? new BaseComponent[]{(BaseComponent) message} : (BaseComponent[]) message);
			System.out.println("[" + name + "] " + text);
			return null;
		});
		return proxy(type, name, methods);
	}

	/** An object of an API interface that answers the named methods and refuses the rest. */
	private static <T> T proxy(Class<T> type, String label, Map<String, Function<Object[], Object>> methods) {
		return type.cast(java.lang.reflect.Proxy.newProxyInstance(StubProxy.class.getClassLoader(), new Class<?>[]{type}, (self, method, a) -> {
			switch (method.getName()) {
				case "equals": return self == a[0];
				case "hashCode": return System.identityHashCode(self);
				case "toString": return label;
				default:
					Function<Object[], Object> f = methods.get(method.getName());
					if (f == null) throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName());
					return f.apply(a);
			}
		}));
	}

	private ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
		Runnable guarded = () -> {
			try {
				task.run();
			} catch (RuntimeException e) {
				logger.log(Level.WARNING, "Task of " + owner.getDescription().getName() + " failed", e);
			}
		};
		ScheduledFuture<?> future = period > 0 ? executor.scheduleAtFixedRate(guarded, delay, period, unit) : executor.schedule(guarded, delay, unit);
		return proxy(ScheduledTask.class, "task", Map.of("cancel", a -> future.cancel(false), "getOwner", a -> owner, "getTask", a -> task));
	}

	@Override
	public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
		return constructServerInfo(name, (SocketAddress) address, motd, restricted);
	}

	@Override
	public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
		ServerInfo[] self = new ServerInfo[1];
		// ping, sendData and the other ServerInfo methods not listed here throw
		// UnsupportedOperationException, unlike BungeeCord's server info, which can ping its
		// server.
		self[0] = proxy(ServerInfo.class, name, Map.of("getName", a -> name, "getAddress", a -> address, "getSocketAddress", a -> address,
				"getMotd", a -> motd, "isRestricted", a -> restricted,
				"getPlayers", a -> {
					List<ProxiedPlayer> on = new ArrayList<>();
					playerServers.forEach((player, server) -> {
						if (server == self[0]) on.add(player);
					});
					return on;
				}));
		return self[0];
	}

	@Override public String getName() { return "StubProxy"; }
	@Override public String getVersion() { return "stand-in"; }
	/**
	 * The name is used as the format pattern itself, unlike BungeeCord, which looks the name up in
	 * its message bundle first.
	 */
	@Override public String getTranslation(String name, Object... args) { return MessageFormat.format(name, args); }
	@Override public Logger getLogger() { return logger; }
	@Override public ProxiedPlayer getPlayer(String name) { return players.get(name.toLowerCase()); }
	@Override public Map<String, ServerInfo> getServers() { return servers; }
	@Override public ServerInfo getServerInfo(String name) { return servers.get(name); }
	@Override public PluginManager getPluginManager() { return pluginManager; }
	@Override public CommandSender getConsole() { return console; }
	@Override public File getPluginsFolder() { return new File("plugins"); }
	@Override public TaskScheduler getScheduler() { return scheduler; }
	@Override public Collection<String> getDisabledCommands() { return Collections.emptyList(); }
	@Override public ProxyConfig getConfig() { return config; }

	// Nothing in the plug-in or in PluginManager calls these.
	@Override public Collection<ProxiedPlayer> getPlayers() { throw new UnsupportedOperationException(); }
	@Override public ProxiedPlayer getPlayer(UUID uuid) { throw new UnsupportedOperationException(); }
	@Override public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
	@Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
	@Override public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
	@Override public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
	@Override public void stop() { throw new UnsupportedOperationException(); }
	@Override public void stop(String reason) { throw new UnsupportedOperationException(); }
	@Override public void registerChannel(String channel) { throw new UnsupportedOperationException(); }
	@Override public void unregisterChannel(String channel) { throw new UnsupportedOperationException(); }
	@Override public Collection<String> getChannels() { throw new UnsupportedOperationException(); }
	@Override public String getGameVersion() { throw new UnsupportedOperationException(); }
	@Override public int getProtocolVersion() { throw new UnsupportedOperationException(); }
	@Override public int getOnlineCount() { throw new UnsupportedOperationException(); }
	@Override public void broadcast(String message) { throw new UnsupportedOperationException(); }
	@Override public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException(); }
	@Override public void broadcast(BaseComponent message) { throw new UnsupportedOperationException(); }
	@Override public Collection<ProxiedPlayer> matchPlayer(String partialName) { throw new UnsupportedOperationException(); }
	@Override public Title createTitle() { throw new UnsupportedOperationException(); }
	@Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }
}
