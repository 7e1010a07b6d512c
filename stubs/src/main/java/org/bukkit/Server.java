// Stand-in for a Bukkit server: loads plug-ins by their plugin.yml and takes typed lines for the console and the players.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private final PrintStream out;
	private final CommandSender console;
	private final World world = new World();
	private final PluginManager pluginManager = new PluginManager();
	private final Map<String, Player> players = new HashMap<String, Player>();
	private final Map<String, Command> commands = new HashMap<String, Command>();
	private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();

	public Server(PrintStream out){
		this.out = out;
		console = out::println;
	}

	public PluginManager getPluginManager(){
		return pluginManager;
	}

	/** Creates the plug-in that the loader's plugin.yml names, registers its commands and enables it. */
	@SuppressWarnings("unchecked")
	public void load(ClassLoader loader) throws Exception {
		// Only main, name, version and each command's usage are read; Bukkit also reads aliases,
		// permissions and dependencies from plugin.yml.
		Map<String, Object> yml = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
		JavaPlugin plugin = (JavaPlugin)loader.loadClass((String)yml.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, new PluginDescriptionFile((String)yml.get("name"), String.valueOf(yml.get("version"))));
		Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>)yml.get("commands");
		if(declared != null){
			declared.forEach((label, command) -> commands.put(label.toLowerCase(),
					new Command(plugin, command == null ? null : (String)command.get("usage"))));
		}
		plugins.add(plugin);
		// No onLoad call comes before onEnable, unlike Bukkit.
		plugin.onEnable();
	}

	/** Runs one typed line: a world or player change, a click, or a command. */
	public void handle(String line) throws Exception {
		String[] words = line.trim().split("\\s+");
		switch(words[0]){
		case "block":
			at(words, 1).setType(Material.valueOf(words[4]));
			break;
		case "player":
			Location location = new Location(world, Double.parseDouble(words[2]), Double.parseDouble(words[3]),
					Double.parseDouble(words[4]), Float.parseFloat(words[5]), Float.parseFloat(words[6]));
			players.computeIfAbsent(words[1], name -> new Player(name, out)).teleport(location);
			break;
		case "hold":
			player(words[1]).setItemInHand(new ItemStack(Material.valueOf(words[2]), Integer.parseInt(words[3])));
			break;
		case "perm":
			player(words[1]).addPermission(words[2]);
			break;
		case "click":
			Player player = player(words[1]);
			Block clicked = words.length > 3 ? at(words, 3) : null;
			Action action = Action.valueOf(words[2].toUpperCase() + "_CLICK_" + (clicked == null ? "AIR" : "BLOCK"));
			// Listeners get the event, but its cancellation is never read and the game does
			// nothing further with the click, unlike Bukkit.
			pluginManager.callEvent(new PlayerInteractEvent(player, action, clicked));
			Location now = player.getLocation();
			ItemStack hand = player.getItemInHand();
			out.println(words[1] + " at " + now.getX() + " " + now.getY() + " " + now.getZ()
					+ " holding " + hand.getType() + " x" + hand.getAmount());
			break;
		case "as":
			dispatch(player(words[1]), Arrays.copyOfRange(words, 2, words.length));
			break;
		default:
			dispatch(console, words);
		}
	}

	private Block at(String[] words, int first){
		return world.getBlockAt(Integer.parseInt(words[first]), Integer.parseInt(words[first + 1]), Integer.parseInt(words[first + 2]));
	}

	private Player player(String name){
		Player player = players.get(name);
		if(player == null){
			throw new IllegalArgumentException("no player " + name);
		}
		return player;
	}

	private void dispatch(CommandSender sender, String[] words){
		Command command = commands.get(words[0].toLowerCase());
		if(command == null){
			sender.sendMessage("Unknown command: " + words[0]);
		}else{
			command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
		}
	}

	/**
	 * Only onDisable is called and listeners stay registered, unlike Bukkit, which unregisters a
	 * disabled plug-in's listeners.
	 */
	public void stop(){
		for(JavaPlugin plugin : plugins){
			plugin.onDisable();
		}
	}

	/** Loads each plug-in jar named, then runs standard input line by line until "stop" or its end. */
	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%n");
		Server server = new Server(System.out);
		for(String jar : args){
			server.load(new URLClassLoader(new URL[]{new File(jar).toURI().toURL()}, Server.class.getClassLoader()));
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for(String line; (line = in.readLine()) != null && !line.trim().equals("stop");){
			try{
				if(!line.trim().isEmpty()){
					server.handle(line);
				}
			}catch(Exception e){
				System.out.println("could not run \"" + line + "\": " + e);
			}
		}
		server.stop();
	}
}
