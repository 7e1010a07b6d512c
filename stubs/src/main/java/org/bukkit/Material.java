// Stand-in for the Bukkit API: block and item types with their numeric ids of that era.
package org.bukkit;

public enum Material {
	AIR(0), STONE(1), BEDROCK(7), WATER(8), STATIONARY_WATER(9), GLASS(20), NOTE_BLOCK(25), BED_BLOCK(26),
	YELLOW_FLOWER(37), RED_ROSE(38), STEP(44), TORCH(50), CHEST(54), REDSTONE_WIRE(55), WORKBENCH(58),
	FURNACE(61), BURNING_FURNACE(62), LADDER(65), LEVER(69), STONE_PLATE(70), REDSTONE_TORCH_OFF(75),
	REDSTONE_TORCH_ON(76), STONE_BUTTON(77), JUKEBOX(84), FENCE(85), DIODE_BLOCK_OFF(93), DIODE_BLOCK_ON(94),
	FEATHER(288), WOOD_DOOR(324), EGG(344), BED(355);

	private final int id;

	Material(int id){
		this.id = id;
	}

	public int getId(){
		return id;
	}

	/** @return the material with that id, or null. */
	public static Material getMaterial(int id){
		for(Material material : values()){
			if(material.id == id){
				return material;
			}
		}
		return null;
	}

	/** @return the material of exactly that name, or null. */
	public static Material getMaterial(String name){
		for(Material material : values()){
			if(material.name().equals(name)){
				return material;
			}
		}
		return null;
	}
}
