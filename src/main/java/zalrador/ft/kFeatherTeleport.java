/*
 * Bukkit plugin that teleports a player to the block they look at when they click with a
 * configured item, and back to where they came from with a second item. Settings come from
 * server.properties through fetchConfig, which runs in onEnable and again on the kftrc command.
 * onPlayerInteract classifies the click, checks permissions, item count, distance and cooldown,
 * then asks getSafeLocation for a landing spot. After a successful forward teleport it records the
 * starting position in lastPosition and consumes items. log writes nothing until fetchConfig has
 * set the static instance and logger.
 */
package zalrador.ft;

import java.io.File;
import java.io.FileReader;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public class kFeatherTeleport extends JavaPlugin implements Listener {
	
	// TELEPORT INFO CLASS
	static class PlayerTeleportInfo {
		/**
		 * Where the player stood before their last forward teleport, and when a teleport last used
		 * this record, in epoch milliseconds.
		 */
		Location location;
		long time; 
		
		/**
		 * The timestamp is taken at construction, so the cooldown counts from the moment the
		 * record is made.
		 */
		PlayerTeleportInfo(Location initial){
			location = initial;
			update();
		}
		
		/** @return returns the difference between current time for location and specified time in seconds; */
		long getNumberOfSecondsTo(long otherTime){
			
			// The absolute difference is used, so argument order does not matter; integer division
			// truncates, e.g. time 1000 and otherTime 3500 give 2.
			long result = 0;
			
			if(otherTime > time){
				result = (otherTime - time) / 1000;
			}else{
				result = (time - otherTime) / 1000;
			}
			
			return result;
		}
		
		/** updates the time stamp according to current time. */
		void update(){
			Calendar temp = Calendar.getInstance();
			temp.setTime(new Date());
			time = temp.getTimeInMillis();
		}
	}
	// STATIC DATA
	private static kFeatherTeleport instance = null;
	/**
	 * Set by fetchConfig and cleared in onDisable; log checks it before use.
	 */
	private static Logger logger = null;
	// INSTANCE DATA
	private final HashSet<Byte> walkthroughBlocks = new HashSet<Byte>();
	/**
	 * Blocks a player may occupy at the landing spot, used by getSafeLocation; walkthroughBlocks
	 * is the separate set that line of sight passes through when the target is picked.
	 */
	private final HashSet<Byte> allowedBlocks = new HashSet<Byte>();
	private final HashSet<Byte> standOnBlocks = new HashSet<Byte>();
	private final HashSet<Byte> ignoredBlocks = new HashSet<Byte>();
	// CONFIGURATION DATA
	private int consumeFeathers = 0;
	private int consumeBack = 0;
	private int minimumDistance = 0;
	private int maximumDistance = 0;
	private int cooldownTime = 0;
	private boolean featherLeft = false;
	private boolean backLeft = false;
	private boolean preventSkyPorting = true;
	private boolean reportPermission = false;
	private boolean backTeleportOff = true;
	private Material featherMaterial = Material.FEATHER;
	private Material backMaterial = Material.EGG;
	
	/**
	 * Keyed by Player; only forward teleports write entries, and back teleports read them.
	 */
	private HashMap<Player, PlayerTeleportInfo> lastPosition = new HashMap<Player, PlayerTeleportInfo>();
	
	// CONSTRUCTOR
	public kFeatherTeleport(){
		
		// Block ids are stored as bytes, so every lookup casts to byte the same way.
		walkthroughBlocks.add((byte)Material.AIR.getId());
        walkthroughBlocks.add((byte)Material.BED_BLOCK.getId());
        walkthroughBlocks.add((byte)Material.FENCE.getId());
        walkthroughBlocks.add((byte)Material.GLASS.getId());
        walkthroughBlocks.add((byte)Material.LADDER.getId());
        walkthroughBlocks.add((byte)Material.TORCH.getId());
        walkthroughBlocks.add((byte)Material.RED_ROSE.getId());
        walkthroughBlocks.add((byte)Material.REDSTONE_TORCH_ON.getId());
        walkthroughBlocks.add((byte)Material.REDSTONE_TORCH_OFF.getId());
        walkthroughBlocks.add((byte)Material.REDSTONE_WIRE.getId());
        walkthroughBlocks.add((byte)Material.STATIONARY_WATER.getId());
        walkthroughBlocks.add((byte)Material.STONE_PLATE.getId());
        walkthroughBlocks.add((byte)Material.WATER.getId());
        walkthroughBlocks.add((byte)Material.YELLOW_FLOWER.getId());
        
        allowedBlocks.add((byte)Material.AIR.getId());
        allowedBlocks.add((byte)Material.FENCE.getId());
        allowedBlocks.add((byte)Material.LADDER.getId());
        allowedBlocks.add((byte)Material.TORCH.getId());
        allowedBlocks.add((byte)Material.RED_ROSE.getId());
        allowedBlocks.add((byte)Material.REDSTONE_TORCH_ON.getId());
        allowedBlocks.add((byte)Material.REDSTONE_TORCH_OFF.getId());
        allowedBlocks.add((byte)Material.REDSTONE_WIRE.getId());
        allowedBlocks.add((byte)Material.STATIONARY_WATER.getId());
        allowedBlocks.add((byte)Material.STONE_PLATE.getId());
        allowedBlocks.add((byte)Material.WATER.getId());
        allowedBlocks.add((byte)Material.YELLOW_FLOWER.getId());
        
        standOnBlocks.add((byte)Material.STEP.getId());

		ignoredBlocks.add((byte)Material.WORKBENCH.getId());
		ignoredBlocks.add((byte)Material.CHEST.getId());
		
		ignoredBlocks.add((byte)Material.FURNACE.getId());
		ignoredBlocks.add((byte)Material.BURNING_FURNACE.getId());
		
		ignoredBlocks.add((byte)Material.STONE_BUTTON.getId());
		
		ignoredBlocks.add((byte)Material.WOOD_DOOR.getId());

		ignoredBlocks.add((byte)Material.BED_BLOCK.getId());
		ignoredBlocks.add((byte)Material.BED.getId());

		ignoredBlocks.add((byte)Material.DIODE_BLOCK_OFF.getId());
		ignoredBlocks.add((byte)Material.DIODE_BLOCK_ON.getId());

		ignoredBlocks.add((byte)Material.JUKEBOX.getId());
		
		ignoredBlocks.add((byte)Material.LEVER.getId());
		ignoredBlocks.add((byte)Material.NOTE_BLOCK.getId());
	}
	
	// LAUNCHING THE PLUGIN
	public void onEnable(){
		// Registers this object as its own listener, so onPlayerInteract receives events.
		getServer().getPluginManager().registerEvents(this, this);

		String config = fetchConfig(null);
		log("finished loading (v"+getDescription().getVersion()+") " + config);
	}
	
	// STOPPING THE PLUGIN
	public void onDisable(){
		instance = null;
		logger = null;
	}
	  
	/**
	 * Only the kftrc label is handled; the console always may reload, and a player needs
	 * kft.reload.config.
	 */
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		
		Player player = null;
		
		if(sender instanceof Player){
			player = (Player)sender;
		}
		
		if(label.compareToIgnoreCase("kftrc") == 0){
			
	         if(player == null || player.hasPermission("kft.reload.config")){
	        	 
	        	 String configMessage = "reloaded configuration " + fetchConfig(player);
	        	 
	        	 log(configMessage);
	 			
	 			if(player != null){
	 				player.sendMessage(getChatHeader() + configMessage);
	 			}
	 			
	 			return true;
	        }
	         
	        if(reportPermission){
		        player.sendMessage(getChatHeader() + "you do not have the necessary rights!");
		    }
		}
		
		return false;
	}

	/**
	 * Reloads every setting and returns a bracketed summary for logging. If server.properties
	 * cannot be read it returns an empty string and keeps the earlier values.
	 */
	private String fetchConfig(Player player){
		Properties config = new Properties();
				
		try (FileReader reader = new FileReader(new File("server.properties"))) {
			config.load(reader);
		} catch (Exception e) {
			log("could not read server.properties file");
			return "";
		}
		
		// config values set by user
		consumeFeathers = readInteger(config,"kft-consume-feathers",0);
		consumeBack = readInteger(config,"kft-consume-back",0);
		minimumDistance = readInteger(config,"kft-minimum-distance",0);
		maximumDistance = readInteger(config,"kft-maximum-distance", 0);
		cooldownTime = readInteger(config, "kft-cooldown-time", 0);
		
		featherLeft = readBoolean(config, "kft-feather-left", false);
		backLeft = readBoolean(config, "kft-back-left", false);
		// The file's kft-skyport flag is inverted, so sky-porting is prevented unless it is set to
		// true.
		preventSkyPorting = !readBoolean(config, "kft-skyport", false);
		reportPermission = readBoolean(config, "kft-report-permissionErrors", false);
		backTeleportOff = readBoolean(config, "kft-back-teleport-off", false);
		
		// Glass is added back when the flag is false, so a reload can undo an earlier solid
		// setting.
		boolean glassSolid = readBoolean(config, "kft-glass-solid", false);
		if(glassSolid){
			walkthroughBlocks.remove((byte)Material.GLASS.getId());
		}else{
			walkthroughBlocks.add((byte)Material.GLASS.getId());
		}
		
		try{
			// A numeric id is tried first; if parsing fails the value is looked up as a material
			// name, and an unknown result becomes null and is replaced below.
			featherMaterial = Material.getMaterial(new Integer(config.getProperty("kft-feather-material", ""+Material.FEATHER.getId())));
		}catch(Exception e){
			featherMaterial = Material.getMaterial(config.getProperty("kft-feather-material", Material.FEATHER.toString()));
		}

		try{
			backMaterial = Material.getMaterial(new Integer(config.getProperty("kft-back-material", ""+Material.EGG.getId())));
		}catch(Exception e){
			backMaterial = Material.getMaterial(config.getProperty("kft-back-material", Material.EGG.toString()));
		}
		
		// check config values for correctness
		if(consumeFeathers < 0 || consumeFeathers > 128){
			// Out-of-range values fall back to 0, which disables that limit or cost.
			consumeFeathers = 0;
		}
		if(consumeBack < 0 || consumeBack > 128){
			consumeBack = 0;
		}
		if(minimumDistance < 0 || minimumDistance > 2000){
			minimumDistance = 0;
		}
		if(maximumDistance < 0 || maximumDistance > 2000){
			maximumDistance = 0;
		}
		if(cooldownTime < 0 || cooldownTime > 2000){
			cooldownTime = 0;
		}
	
		if(featherMaterial == null){
			featherMaterial = Material.FEATHER;
		}
		if(backMaterial == null){
			backMaterial = Material.EGG;
		}
		
		// Set only after a successful read, so log stays silent if the first read fails.
		instance = this;
		logger = Logger.getLogger("Minecraft");
		
		// Optional parts are listed only when active, e.g. consumeFeathers 2 adds ",
		// consumeFeathers: 2" and 0 adds nothing.
		return 	"["
				+ "featherMaterial: " + featherMaterial + (featherLeft ? " (left click)" : "")
				+ (backTeleportOff ? ", backPorting OFF" : ", backMaterial: " + backMaterial + (backLeft ? " (left click)" : ""))
				+ (consumeFeathers > 0 ? ", consumeFeathers: " + consumeFeathers : "")
				+ (minimumDistance > 0 ? ", minimumDistance: " + minimumDistance : "")
				+ (maximumDistance > 0 ? ", maximumDistance: " + maximumDistance : "")
				+ (cooldownTime > 0 ? ", cooldownTime: " + cooldownTime : "")
				+ (glassSolid ? ", glass is solid" : "")
				+ (preventSkyPorting ? "" : ", skyport active")
				+ "]" ;
	}
	
	/**
	 * Missing or non-numeric values give the default; surrounding spaces are trimmed first.
	 */
	private int readInteger(Properties config, String property, int defaultValue){
		
		String value = config.getProperty(property);
		
		if(value == null){
			return defaultValue;
		}
		
		try{
			return new Integer(value.trim());
		}catch(Exception e){}
		
		return defaultValue;
	}
	
	private boolean readBoolean(Properties config, String property, boolean defaultValue){
		
		String value = config.getProperty(property);
		
		if(value == null){
			return defaultValue;
		}
		
		try{
			// Boolean's string constructor yields true only for "true" in any case; other text
			// yields false rather than the default.
			return new Boolean(value.trim());
		}catch(Exception e){}
		
		return defaultValue;
	}
	
	// TOOL METHODS
	public int distance(Location lOne, Location lTwo){
		
		// Positions are reduced to block coordinates and the result is truncated, e.g. (0,0,0) to
		// (1,1,0) is 1.41, returned as 1.
		Vector vOne = new Vector(lOne.getBlockX(), lOne.getBlockY(), lOne.getBlockZ());
		Vector vTwo = new Vector(lTwo.getBlockX(), lTwo.getBlockY(), lTwo.getBlockZ());
		
		return (int) vOne.distance(vTwo);
	}
	
	// INTERACT AND TELEPORT METHODS
	public boolean equalPosition(Location l1, Location l2){
		// Compares block coordinates only, so two locations in the same block count as equal.
		if(l1.getBlockX() == l2.getBlockX()){
			if(l1.getBlockY() == l2.getBlockY()){
				if(l1.getBlockZ() == l2.getBlockZ()){
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Handles both teleports; any failed check returns without cancelling the event, leaving the
	 * click to act normally.
	 */
	@EventHandler(priority=EventPriority.HIGHEST)
	public void onPlayerInteract(PlayerInteractEvent event){
		Action action = event.getAction();
		Player player = event.getPlayer();
	
		ItemStack item = player.getItemInHand();
		
		// Each item fires on one click side only: left click when its *Left flag is set, otherwise
		// right click.
		boolean isBack = item.getType().compareTo(backMaterial) == 0
			&& (backLeft && (action == Action.LEFT_CLICK_BLOCK || action == Action.LEFT_CLICK_AIR)
			|| !backLeft && (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK));
		
		// With back-porting off, a click with the back item is ignored here, before the feather
		// check, even if both materials are the same.
		if(isBack && backTeleportOff){
			return;
		}	
			
		boolean isFeather = item.getType().compareTo(featherMaterial) == 0 
			&& (featherLeft && (action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK) 
			|| !featherLeft && (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK)) ;
		
		// not the intended item / action
		if(!(isBack || isFeather)) {
			return;
		}

		// do not consider ignored blocks
		if(!isBack && action == Action.RIGHT_CLICK_BLOCK && ignoredBlocks.contains((byte)event.getClickedBlock().getTypeId())){
			// Right-clicking a usable block such as a chest or door closer than 5 blocks does not
			// teleport, so the block can still be used.
			if(distance(event.getClickedBlock().getLocation(), player.getLocation()) < 5){
				return;
			}
		}
		
		boolean forfree = player.hasPermission("kft.teleport.forfree");
		
		// kft.teleport.rights or kft.teleport.forfree allow both teleports; kft.teleport.back
		// alone allows only the back teleport.
		if(!(player.hasPermission("kft.teleport.rights") || forfree)){
			if(!isBack || !player.hasPermission("kft.teleport.back")){
				if(reportPermission){
					player.sendMessage(getChatHeader() + "you do not have the rights to teleport :(");
				}
				return;
			}
		}
		
		// forfree players pay nothing; others pay consumeBack or consumeFeathers by item.
		int consumeAmount = (forfree ? 0 : (isBack ? consumeBack : consumeFeathers));
		
		
		// The check uses only the stack in hand, e.g. consuming 3 with 2 in hand refuses.
		if(item.getAmount() < consumeAmount){
			player.sendMessage(getChatHeader() + "you don't have enough " + (isBack ? backMaterial : featherMaterial) 
					+ " (" + consumeAmount + ") :(");
			return;
		}
		
		// Looked up for both kinds: a back teleport uses its location, and either kind uses its
		// timestamp for the cooldown.
		PlayerTeleportInfo playerLocation = lastPosition.get(player);
		Location location = null;
		
		try{
			// Forward targets the first block on the line of sight outside walkthroughBlocks; a
			// back teleport with no record yields null.
			location = isBack ? (playerLocation == null ? null : playerLocation.location) : player.getTargetBlock(walkthroughBlocks, 0).getLocation();
		}catch(Exception e){
			//can be cought safely.
		}
		
		// A back teleport while already standing in the recorded block does nothing.
		if(location == null || (isBack && equalPosition(player.getLocation(), location))){
			return;
		}
		
		// Minimum and maximum distance limits apply to forward teleports only.
		int travelDistance = distance(location, player.getLocation());
		
		if(!isBack){
			
			if(minimumDistance > 0 
					&& minimumDistance > travelDistance
					&& !player.hasPermission("kft.teleport.nominimum")
					){
				return;
			}
			if(maximumDistance > 0
					&& travelDistance > maximumDistance
					&& !player.hasPermission("kft.teleport.nomaximum")
				){
				return;
			}
		}
		
		// no sky-portie :P
		if(preventSkyPorting 
				&& location.getBlock().getTypeId() == Material.BEDROCK.getId()
				&& location.getBlock().getY() == 0
				){
			return;
		}

		// check cooldown timer
		if(cooldownTime > 0 && playerLocation != null){
			
			Calendar temp = Calendar.getInstance();
			temp.setTime(new Date());
			long now = temp.getTimeInMillis();
			
			// The cooldown is measured from the last recorded teleport, so a player's first
			// teleport is never delayed.
			if(playerLocation.getNumberOfSecondsTo(now) < cooldownTime){
				return;
			}
		}
			
		// Cancelled before the landing search, so the item's normal use is suppressed even if no
		// spot is found.
		event.setCancelled(true);
		
		// Cloned so the saved position does not follow the player's live location.
		PlayerTeleportInfo currentPlayerPos = new PlayerTeleportInfo(player.getLocation().clone());
		
		Location safeLocation = getSafeLocation(player, location, isBack);
		
		// With no landing spot found, nothing is saved or spent.
		if(safeLocation != null && player.teleport(safeLocation)){
			
			// A back teleport keeps the stored location and only refreshes its timestamp, so
			// repeated back clicks return to the same spot.
			if(!isBack){
				lastPosition.put(player, currentPlayerPos);
			}else{
				playerLocation.update();
			}
			
			if(consumeAmount > 0){
				// A stack that would drop below 1 is removed from the hand, e.g. 3 feathers
				// consuming 3 empties the hand.
				if(item.getAmount() - consumeAmount >= 1){
					item.setAmount(item.getAmount() - consumeAmount);
				}else{
					player.setItemInHand(null);
				}
			}
		}
	}
	
	/**
	 * Searches the column above dest for two stacked allowed blocks, then drops to the first
	 * non-allowed block below. Returns null, after telling the player, when no spot is found.
	 */
	private Location getSafeLocation(Player player, Location dest, boolean isBack){
		Location start = player.getLocation();
		
		World world = dest.getWorld();
		double x = dest.getX();
		double y = dest.getY() + 1;
		double z = dest.getZ();
		
		// Example: target at y 64 with air at 65 and 66 stops at y 65 at once; one solid block
		// above the target raises it to 66.
		while(y < 256 && 
				!(allowedBlocks.contains((byte)world.getBlockAt(dest.getBlockX(), (int)y, dest.getBlockZ()).getType().getId()) 
				&& allowedBlocks.contains((byte)world.getBlockAt(dest.getBlockX(), (int)y + 1, dest.getBlockZ()).getType().getId()))){
			
			y++;
		}
		
		if(y < 256){
			
			// Descends while the block below is allowed, so the player stands on something solid
			// instead of falling.
			while(y > -256 && allowedBlocks.contains((byte)world.getBlockAt(dest.getBlockX(), (int)y - 1, dest.getBlockZ()).getType().getId())){
				y--;
			}
		}
		
		
		
		// Either search running out of range means no spot.
		if(y <= -256 || y >= 256){
			player.sendMessage(getChatHeader() + ChatColor.RED + "no suitable location could be found!");
			return null;
		}
			
		// Forward targets are block corners, so 0.5 centers the player; a back location is reused
		// exactly.
		if(!isBack){
			x += 0.5;
			z += 0.5;
		}
		
		// Landing on a half-height block lowers the player by half, e.g. y 65 above a slab at 64
		// gives 64.5.
		if(standOnBlocks.contains((byte)world.getBlockAt(dest.getBlockX(), (int)(y - 0.5), dest.getBlockZ()).getType().getId())){
			y -= 0.5;
		}
		
		// Yaw and pitch are kept from the player's current facing.
		return new Location(world, x, y, z, start.getYaw(), start.getPitch());
	}
	
	// OUTPUT METHODS
	public String getChatHeader(){
		// Plugin name in green between white brackets, used to prefix every chat message.
		return ChatColor.WHITE + "[" + ChatColor.GREEN + getDescription().getName() + ChatColor.WHITE + "] ";
	}
	
	public static void log(String msg){	
		// Skips logging before fetchConfig has run and after onDisable.
		if(logger != null){
			logger.log(Level.INFO, "[" + instance.getDescription().getName() + "] " + msg);
		}
	}
}
