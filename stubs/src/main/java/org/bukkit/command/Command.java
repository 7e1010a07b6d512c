// Stand-in for the Bukkit API: a command that plugin.yml declares for its plug-in.
package org.bukkit.command;

import org.bukkit.plugin.java.JavaPlugin;

public class Command {
	private final JavaPlugin owner;
	private final String usage;

	public Command(JavaPlugin owner, String usage){
		this.owner = owner;
		this.usage = usage;
	}

	/** Hands the command to its plug-in; when that returns false, the sender gets the usage. */
	public void execute(CommandSender sender, String label, String[] args){
		if(!owner.onCommand(sender, this, label, args) && usage != null){
			sender.sendMessage(usage);
		}
	}
}
