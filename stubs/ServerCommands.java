import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Stand-in for the game server's settings, sounds, music, skills, interfaces, messages and camera
 * (part of StandIn): operator console commands that send each of these to every player in the
 * world, in the packets of Protocol's section on server variables. Coordinates are world
 * tiles; the camera packets carry them as tiles of the player's scene. A player enters with the settings varps
 * as the client starts; a click on a button of the settings tab (Protocol.BUTTON) sets the
 * button's varp to its value and sends the varp back; the logout tab's button logs the player out.
 *
 * varp id value; sound id [times [delay]]; music id|off; jingle id [ms]; skill id level xp;
 * energy n; weight n; interface id | side id | chat id | full id [side] | close | text c words |
 * items c item:amount... | model c id | anim c id | scroll c position (c: interface:child);
 * welcome; message words; trade name; duel name; update seconds; camera move|look x y height
 * [step [thousandths]] | reset; minimap state; logout.
 */
final class ServerCommands {

	static void register() {
		// A new player's settings: brightness 2 (the client's own palette), the others 0.
		GameServer.ON_LOGIN.add(player -> {
			try {
				player.send(Protocol.VARP_SMALL, varp(Protocol.VARP_BRIGHTNESS, 2));
			} catch (IOException e) {
				// The reading thread sees the closed connection and removes the player.
			}
		});
		// After what Actions registers for the button (its log).
		BiConsumer<GameServer.Player, GameServer.Packet> logged = GameServer.HANDLERS.get(Protocol.BUTTON);
		GameServer.HANDLERS.put(Protocol.BUTTON, (player, body) -> {
			if (logged != null) {
				logged.accept(player, body);
				body.position = 0;
			}
			int component = body.readInt();
			int[] setting = PlaceholderInterfaces.SETTING_BUTTONS.get(component);
			try {
				if (setting != null) {
					player.send(varpOpcode(setting[1]), varp(setting[0], setting[1]));
				} else if (component == PlaceholderInterfaces.LOGOUT_BUTTON) {
					// The client logs out, and closes the connection.
					player.send(Protocol.LOGOUT, new GameServer.Packet());
				}
			} catch (IOException e) {
				// The reading thread sees the closed connection and removes the player.
			}
		});
		Console.COMMANDS.put("varp", words -> {
			int id = Integer.parseInt(words[1]);
			int value = Integer.parseInt(words[2]);
			sendAll(varpOpcode(value), player -> varp(id, value));
		});
		Console.COMMANDS.put("sound", words -> sendAll(Protocol.SOUND_EFFECT,
				player -> body("sbs", number(words, 1, 0), number(words, 2, 1), number(words, 3, 0))));
		Console.COMMANDS.put("music", words -> sendAll(Protocol.SONG,
				player -> body("s", words[1].equals("off") ? 65535 : Integer.parseInt(words[1]))));
		Console.COMMANDS.put("jingle", words -> sendAll(Protocol.JINGLE, player -> body("ss", number(words, 1, 0), number(words, 2, 3000))));
		Console.COMMANDS.put("skill", words -> sendAll(Protocol.SKILL,
				player -> body("bbi", number(words, 1, 0), number(words, 2, 1), number(words, 3, 0))));
		Console.COMMANDS.put("energy", words -> sendAll(Protocol.RUN_ENERGY, player -> body("b", number(words, 1, 100))));
		Console.COMMANDS.put("weight", words -> sendAll(Protocol.WEIGHT, player -> body("s", number(words, 1, 0))));
		Console.COMMANDS.put("interface", ServerCommands::openOrSet);
		Console.COMMANDS.put("welcome", words -> {
			// Last login yesterday from 127.0.0.1, recovery questions set 10 days ago, 3 unread
			// messages, no recent recovery change, no contact details asked, 20 members days.
			int today = (int) (System.currentTimeMillis() / 86400000L) - 11745;
			sendAll(Protocol.WELCOME, player -> body("sisssbssb", today - 1, 0x7f000001, today - 10, 3, 0, 0, 0, 20, 0));
			sendAll(Protocol.OPEN_FULL_SCREEN, player -> body("ss", Protocol.INTERFACE_WELCOME, 65535));
		});
		Console.COMMANDS.put("message", words -> sendAll(Protocol.GAME_MESSAGE, player -> text(body(""), rest(words, 1))));
		Console.COMMANDS.put("trade", words -> sendAll(Protocol.TRADE_REQUEST, player -> text(body(""), words[1])));
		Console.COMMANDS.put("duel", words -> sendAll(Protocol.DUEL_REQUEST, player -> text(body(""), words[1])));
		Console.COMMANDS.put("update", words -> sendAll(Protocol.SYSTEM_UPDATE, player -> body("s", number(words, 1, 0))));
		Console.COMMANDS.put("camera", ServerCommands::camera);
		Console.COMMANDS.put("minimap", words -> sendAll(Protocol.MINIMAP_STATE, player -> body("b", number(words, 1, 0))));
		Console.COMMANDS.put("logout", words -> sendAll(Protocol.LOGOUT, player -> body("")));
	}

	/** A game message to one player (other parts of the stand-in tell players things with it). */
	static void message(GameServer.Player player, String text) throws IOException {
		player.send(Protocol.GAME_MESSAGE, text(body(""), text));
	}

	/** The varp packet that sets varp id to value, in the smaller form where the value fits (varpOpcode). */
	static GameServer.Packet varp(int id, int value) {
		return varpOpcode(value) == Protocol.VARP_SMALL ? body("sb", id, value) : body("si", id, value);
	}

	private static int varpOpcode(int value) {
		return value >= -128 && value < 128 ? Protocol.VARP_SMALL : Protocol.VARP_LARGE;
	}

	/** interface id, or one of its sub-commands: side, chat, full, close, text, items, model, anim, scroll. */
	private static void openOrSet(String[] words) {
		switch (words[1]) {
		case "side":
			sendAll(Protocol.OPEN_SIDE, player -> body("s", number(words, 2, 0)));
			break;
		case "chat":
			sendAll(Protocol.OPEN_CHAT, player -> body("s", number(words, 2, 0)));
			break;
		case "full":
			sendAll(Protocol.OPEN_FULL_SCREEN, player -> body("ss", number(words, 2, 0), number(words, 3, 65535)));
			break;
		case "close":
			sendAll(Protocol.CLOSE_INTERFACES, player -> body(""));
			break;
		case "text":
			sendAll(Protocol.INTERFACE_TEXT, player -> text(body("i", component(words[2])), rest(words, 3)));
			break;
		case "items":
			sendAll(Protocol.INTERFACE_ITEMS, player -> {
				GameServer.Packet packet = body("is", component(words[2]), words.length - 3);
				for (int i = 3; i < words.length; i++) {
					String[] item = words[i].split(":");
					int amount = item.length > 1 ? Integer.parseInt(item[1]) : 1;
					packet.writeShort(Integer.parseInt(item[0]) + 1);
					packet.writeByte(Math.min(amount, 255));
					if (amount >= 255) {
						packet.writeInt(amount);
					}
				}
				return packet;
			});
			break;
		case "model":
		case "anim":
		case "scroll":
			int opcode = words[1].equals("model") ? Protocol.INTERFACE_MODEL
					: words[1].equals("anim") ? Protocol.INTERFACE_ANIMATION : Protocol.INTERFACE_SCROLL;
			sendAll(opcode, player -> body("is", component(words[2]), number(words, 3, 0)));
			break;
		default:
			sendAll(Protocol.OPEN_MAIN, player -> body("s", number(words, 1, 0)));
		}
	}

	/** camera move|look x y height [step [thousandths]], camera reset. */
	private static void camera(String[] words) {
		if (words[1].equals("reset")) {
			sendAll(Protocol.CAMERA_RESET, player -> body(""));
			return;
		}
		sendAll(words[1].equals("move") ? Protocol.CAMERA_MOVE : Protocol.CAMERA_LOOK, player -> body("bbsbs",
				number(words, 2, player.x) - player.baseX, number(words, 3, player.y) - player.baseY,
				number(words, 4, 0), number(words, 5, 8), number(words, 6, 100)));
	}

	/** Sends each player in the world the packet that body builds for it. */
	private static void sendAll(int opcode, Function<GameServer.Player, GameServer.Packet> body) {
		int sent = 0;
		for (GameServer.Player player : GameServer.players.clone()) {
			if (player == null || !player.entered) {
				continue;
			}
			synchronized (player) {
				try {
					player.send(opcode, body.apply(player));
					sent++;
				} catch (IOException e) {
					// The reading thread sees the closed connection and removes the player.
				}
			}
		}
		System.out.println("console: packet " + opcode + " sent to " + sent + " player(s)");
	}

	/** A body of the values in the layout's forms: b a byte, s a short, i an int. */
	private static GameServer.Packet body(String layout, int... values) {
		GameServer.Packet packet = new GameServer.Packet();
		for (int i = 0; i < values.length; i++) {
			char form = layout.charAt(i);
			if (form == 'b') {
				packet.writeByte(values[i]);
			} else if (form == 's') {
				packet.writeShort(values[i]);
			} else {
				packet.writeInt(values[i]);
			}
		}
		return packet;
	}

	/** The packet with a text after it, as the client's readString reads it: its bytes, then 10. */
	private static GameServer.Packet text(GameServer.Packet packet, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		packet.writeBytes(bytes, bytes.length);
		packet.writeByte(10);
		return packet;
	}

	/** "interface:child" as the one int the client's getComponent takes. */
	private static int component(String word) {
		String[] parts = word.split(":");
		return Integer.parseInt(parts[0]) << 16 | Integer.parseInt(parts[1]);
	}

	private static int number(String[] words, int index, int otherwise) {
		return index < words.length ? Integer.parseInt(words[index]) : otherwise;
	}

	private static String rest(String[] words, int from) {
		return String.join(" ", Arrays.copyOfRange(words, from, words.length));
	}
}
