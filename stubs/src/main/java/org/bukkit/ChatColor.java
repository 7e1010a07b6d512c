// Stand-in for the Bukkit API: chat colours, written as the section sign and a code.
package org.bukkit;

public enum ChatColor {
	WHITE('f'), GREEN('a'), RED('c');

	private final char code;

	ChatColor(char code){
		this.code = code;
	}

	public String toString(){
		return "\u00a7" + code;
	}
}
