// Stand-in for the Bukkit API: the console or a player, who types commands and gets messages.
package org.bukkit.command;

public interface CommandSender {
	void sendMessage(String message);
}
