/*
 * Runs the plug-in end to end. Each test writes server.properties and starts a fresh Server, which
 * loads the plug-in named by plugin.yml. It then feeds the server semicolon-separated lines and
 * checks the printed text. Because start() stops the previous server and builds a new one, each
 * start gives an empty world with no players, while run() calls within one start share the world
 * and bob's position, hand and permissions. After every click the server prints bob's position and
 * hand, so LANDED and STAYED show whether a teleport happened and what it cost. settings() only
 * rewrites the file; the plug-in sees the change at the next start or after kftrc.
 */
package zalrador.ft;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.endsWith;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.bukkit.Server;
import org.junit.After;
import org.junit.Test;

/** Drives the plug-in from its plugin.yml through the stand-in server, line by line as a console would. */
public class kFeatherTeleportTest {
	// bob stands on STONE at the origin with ten feathers, looking along +x at a STONE block 5 off at eye height.
	private static final String WORLD = "block 0 0 0 STONE;block 5 2 0 STONE;player bob 0.5 1 0.5 -90 0;hold bob FEATHER 10;";
	private static final String RIGHTS = "perm bob kft.teleport.rights;";
	/**
	 * Landing on the STONE at 5 2 0: centred on its column at x 5.5, z 0.5, and standing on its
	 * top at y 3.
	 */
	private static final String LANDED = "bob at 5.5 3.0 0.5 holding ";
	/**
	 * bob's starting spot from WORLD, printed after a click that did not move him.
	 */
	private static final String STAYED = "bob at 0.5 1.0 0.5 holding ";
	/**
	 * The plug-in's tag in the WHITE and GREEN colour codes that ChatColor prints, after the name
	 * prefix that Player.sendMessage adds.
	 */
	private static final String HEADER = "[bob] \u00a7f[\u00a7akFeatherTeleport\u00a7f] ";

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private Server server;

	private void settings(String properties) throws Exception {
		// Written as ISO-8859-1, the encoding java.util.Properties uses for byte streams; the
		// relative path resolves against the working directory.
		Files.write(Paths.get("server.properties"), properties.getBytes("ISO-8859-1"));
	}

	private void start(String properties) throws Exception {
		// A test that calls start twice disables the first server before replacing it, and the new
		// Server begins with its own empty world.
		stop();
		settings(properties);
		server = new Server(new PrintStream(out, true));
		server.load(getClass().getClassLoader());
	}

	/** @return what the lines, split at ';', printed. */
	private String run(String lines) throws Exception {
		// Clears what earlier lines printed, so each result holds only this batch's output.
		out.reset();
		for(String line : lines.split(";")){
			server.handle(line);
		}
		return out.toString("UTF-8");
	}

	@After
	public void stop(){
		if(server != null){
			server.stop();
		}
	}

	@Test
	public void enablingReadsTheSettings() throws Exception {
		// The material given as id 1 resolves to STONE, so the STONE stack in hand teleports; the
		// unchanged x3 shows that no item was taken under default costs.
		start("kft-feather-material=1");
		assertThat(run(WORLD + RIGHTS + "hold bob STONE 3;click bob right"), containsString(LANDED + "STONE x3"));
	}

	@Test
	public void consoleReloadsTheSettings() throws Exception {
		start("");
		// With the default material, a click with STONE in hand does nothing.
		assertThat(run(WORLD + RIGHTS + "hold bob STONE 3;click bob right"), containsString(STAYED));
		settings("kft-feather-material=STONE");
		// kftrc from the console rereads the changed file without a restart.
		assertThat(run("kftrc;click bob right"), containsString(LANDED + "STONE x3"));
	}

	@Test
	public void playerReloadNeedsItsPermission() throws Exception {
		start("");
		// Without the permission and with error reports off, only the usage line appears, which
		// Command sends when the plug-in's onCommand returns false.
		assertEquals("[bob] /kftrc\n", run(WORLD + "as bob kftrc"));
		start("kft-report-permissionErrors=true");
		assertEquals(HEADER + "you do not have the necessary rights!\n[bob] /kftrc\n", run(WORLD + "as bob kftrc"));
		assertThat(run("perm bob kft.reload.config;as bob kftrc"), containsString(HEADER + "reloaded configuration ["));
	}

	@Test
	public void featherLandsOnTheBlockLookedAt() throws Exception {
		start("kft-consume-feathers=2");
		// Two of the ten feathers are taken: 10 - 2 = 8.
		assertThat(run(WORLD + RIGHTS + "click bob right"), endsWith(LANDED + "FEATHER x8\n"));
	}

	@Test
	public void eggGoesBackOnce() throws Exception {
		start("kft-consume-back=1");
		String printed = run(WORLD + RIGHTS + "click bob right;hold bob EGG 5;click bob right;click bob right");
		// The egg takes bob back once and costs one egg; with no spot left to return to, the
		// second egg click changes nothing.
		assertThat(printed, endsWith(LANDED + "FEATHER x10\n" + STAYED + "EGG x4\n" + STAYED + "EGG x4\n"));
		// A spot at negative x lies in the column below it, here -1.
		String west = "block 0 0 0 AIR;block -1 0 0 STONE;player bob -0.5 1 0.5 -90 0;hold bob FEATHER 1;click bob right;hold bob EGG 4;click bob right";
		// The world from the first half is kept, so the feather click lands on 5 2 0 again; the
		// egg must then bring bob back to x -0.5, over the STONE at -1 now that 0 0 0 is AIR,
		// using one of four eggs.
		assertThat(run(west), endsWith("bob at -0.5 1.0 0.5 holding EGG x3\n"));
	}

	@Test
	public void permissions() throws Exception {
		start("kft-report-permissionErrors=true\nkft-consume-feathers=3");
		String refused = HEADER + "you do not have the rights to teleport :(";
		// Without kft.teleport.rights the feather click is refused.
		assertThat(run(WORLD + "click bob right"), containsString(refused));
		// kft.teleport.back alone does not allow the feather teleport.
		assertThat(run("perm bob kft.teleport.back;click bob right"), containsString(refused));
		// With kft.teleport.back held, an egg click is not refused.
		assertThat(run("hold bob EGG 1;click bob right"), not(containsString(refused)));
		// kft.teleport.forfree alone allows the teleport without the rights node and waives the
		// cost of 3, leaving x10.
		assertThat(run("perm bob kft.teleport.forfree;hold bob FEATHER 10;click bob right"), containsString(LANDED + "FEATHER x10"));
	}

	@Test
	public void costs() throws Exception {
		start("kft-consume-feathers=2");
		String printed = run(WORLD + RIGHTS + "hold bob FEATHER 1;click bob right");
		// One feather is short of the cost of 2, so the message names the material and the cost,
		// and bob stays put.
		assertThat(printed, containsString(HEADER + "you don't have enough FEATHER (2) :(\n" + STAYED));
		// Paying both feathers empties the hand, which then reads AIR x0.
		assertThat(run("hold bob FEATHER 2;click bob right"), containsString(LANDED + "AIR x0"));
	}

	@Test
	public void distanceLimitsAndTheirPermissions() throws Exception {
		// Each pair holds a limit that excludes the shot of about five blocks to 5 2 0 (it lies
		// above 3 and below 10), and the permission suffix that lifts that limit.
		String[][] limits = {{"kft-minimum-distance=10", "nominimum"}, {"kft-maximum-distance=3", "nomaximum"}};
		for(String[] limit : limits){
			start(limit[0]);
			assertThat(run(WORLD + RIGHTS + "click bob right"), containsString(STAYED));
			assertThat(run("perm bob kft.teleport." + limit[1] + ";click bob right"), containsString(LANDED));
		}
	}

	@Test
	public void cooldownHoldsTheBackTeleport() throws Exception {
		start("kft-cooldown-time=100");
		// Within the cooldown of 100, the egg click right after landing is held back, leaving bob
		// at LANDED with his egg.
		assertThat(run(WORLD + RIGHTS + "click bob right;hold bob EGG 1;click bob right"), endsWith(LANDED + "EGG x1\n"));
	}

	@Test
	public void skyportGuard() throws Exception {
		// Looking straight down (pitch 90) from y 5, bob's line of sight meets the BEDROCK at 0 0
		// 0.
		String lookDown = "block 0 0 0 BEDROCK;player bob 0.5 5 0.5 0 90;" + RIGHTS + "hold bob FEATHER 1;click bob right";
		start("");
		// By default bob stays at y 5.
		assertThat(run(lookDown), containsString("bob at 0.5 5.0 0.5"));
		start("kft-skyport=true");
		// With kft-skyport=true he lands on top of the BEDROCK at y 1.
		assertThat(run(lookDown), containsString("bob at 0.5 1.0 0.5"));
	}

	@Test
	public void nearChestIsLeftToItsUse() throws Exception {
		start("");
		// Clicking the CHEST at 2 1 0 does not teleport, so the chest keeps its own use.
		assertThat(run(WORLD + RIGHTS + "block 2 1 0 CHEST;click bob right 2 1 0"), containsString(STAYED));
		// A click on the STONE that bob is looking at does teleport.
		assertThat(run("click bob right 5 2 0"), containsString(LANDED));
	}

	@Test
	public void landingSearch() throws Exception {
		start("");
		// Puts bob back at the start, looking along +x, before each click.
		String back = ";player bob 0.5 1 0.5 -90 0;click bob right";
		// With STONE at 5 4 0 above the target, bob is expected on top of that higher block at y
		// 5, not at y 3.
		assertThat(run(WORLD + RIGHTS + "block 5 4 0 STONE" + back), containsString("bob at 5.5 5.0 0.5"));
		// On a STEP the landing height is the block's y plus one half, 2 + 0.5 = 2.5.
		assertThat(run("block 5 4 0 AIR;block 5 2 0 STEP" + back), containsString("bob at 5.5 2.5 0.5"));
		// With 5 2 0 cleared, bob's line of sight at y 2 meets no block, so he stays and gets the
		// error message.
		String printed = run("block 5 2 0 AIR" + back);
		assertThat(printed, containsString(HEADER + "\u00a7cno suitable location could be found!\n" + STAYED));
	}

	@Test
	public void glassSolidSwitchesOnReload() throws Exception {
		start("");
		// GLASS is seen through by default, so the line of sight passes 5 2 0 and bob lands on the
		// STONE at 8 2 0.
		assertThat(run(WORLD + RIGHTS + "block 5 2 0 GLASS;block 8 2 0 STONE;click bob right"), containsString("bob at 8.5 3.0 0.5"));
		settings("kft-glass-solid=true");
		// After kftrc, GLASS stops the line of sight; bob is first moved back from 8.5 to the
		// start.
		assertThat(run("kftrc;player bob 0.5 1 0.5 -90 0;click bob right"), containsString(LANDED));
	}

	@Test
	public void leftClickSettings() throws Exception {
		start("kft-feather-left=true");
		// With kft-feather-left=true a right click no longer teleports.
		assertThat(run(WORLD + RIGHTS + "click bob right"), containsString(STAYED));
		// A left click with feathers lands, but the egg's left click does not go back, because the
		// back teleport stays on the right click.
		assertThat(run("click bob left;hold bob EGG 1;click bob left"), endsWith(LANDED + "EGG x1\n"));
		start("kft-back-left=true");
		// With kft-back-left=true the egg's right click no longer goes back.
		assertThat(run(WORLD + RIGHTS + "click bob right;hold bob EGG 1;click bob right"), endsWith(LANDED + "EGG x1\n"));
		// A left click with the egg takes bob back to the start.
		assertThat(run("click bob left"), containsString(STAYED));
	}

	@Test
	public void backTeleportOff() throws Exception {
		start("kft-back-teleport-off=true");
		// With back teleports off, the egg click leaves bob at LANDED with his egg.
		assertThat(run(WORLD + RIGHTS + "click bob right;hold bob EGG 1;click bob right"), endsWith(LANDED + "EGG x1\n"));
	}

	@Test
	public void badSettingsFallBackToDefaults() throws Exception {
		start("kft-consume-feathers=500\nkft-feather-material=NOPE\nkft-minimum-distance=abc");
		// The cost of 500, the unknown name NOPE and the non-number abc are each ignored, so under
		// the defaults bob lands free of charge.
		assertThat(run(WORLD + RIGHTS + "click bob right"), containsString(LANDED + "FEATHER x10"));
	}
}
