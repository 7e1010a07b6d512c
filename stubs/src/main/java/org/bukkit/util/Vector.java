// Stand-in for the Bukkit API: a point in space.
package org.bukkit.util;

public class Vector {
	private final double x, y, z;

	public Vector(int x, int y, int z){
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public double distance(Vector other){
		return Math.sqrt((x - other.x) * (x - other.x) + (y - other.y) * (y - other.y) + (z - other.z) * (z - other.z));
	}
}
