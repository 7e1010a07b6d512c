// Stand-in for the Bukkit API: a player who stands, looks, holds a stack and has permissions.
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;

public class Player implements CommandSender {
	private final String name;
	private final PrintStream out;
	private final Set<String> permissions = new HashSet<String>();
	private Location location;
	private ItemStack hand = new ItemStack(Material.AIR, 0);

	public Player(String name, PrintStream out){
		this.name = name;
		this.out = out;
	}

	public void addPermission(String node){
		permissions.add(node);
	}

	/**
	 * Only added nodes count, unlike Bukkit, where operator status and plugin.yml defaults also
	 * grant nodes.
	 */
	public boolean hasPermission(String node){
		return permissions.contains(node);
	}

	public void sendMessage(String message){
		out.println("[" + name + "] " + message);
	}

	public Location getLocation(){
		return location.clone();
	}

	/**
	 * Always succeeds and fires no event, unlike Bukkit, where a cancelled PlayerTeleportEvent
	 * makes teleport return false.
	 */
	public boolean teleport(Location to){
		location = to.clone();
		return true;
	}

	public ItemStack getItemInHand(){
		return hand;
	}

	public void setItemInHand(ItemStack item){
		hand = item == null ? new ItemStack(Material.AIR, 0) : item;
	}

	/** @return the first block along the look from the eye that is not transparent, else the last one passed. */
	public Block getTargetBlock(HashSet<Byte> transparent, int maxDistance){
		double yaw = Math.toRadians(location.getYaw()), pitch = Math.toRadians(location.getPitch());
		double dx = -Math.sin(yaw) * Math.cos(pitch), dy = -Math.sin(pitch), dz = Math.cos(yaw) * Math.cos(pitch);
		double eye = location.getY() + 1.62;
		Block block = null;
		for(double step = 0; step <= (maxDistance == 0 ? 100 : maxDistance); step += 0.01){
			block = location.getWorld().getBlockAt((int)Math.floor(location.getX() + dx * step),
					(int)Math.floor(eye + dy * step), (int)Math.floor(location.getZ() + dz * step));
			if(!transparent.contains((byte)block.getTypeId())){
				break;
			}
		}
		return block;
	}
}
