// Stand-in for CircuitSim, the simulator that the graders' .sim files come from (no registry serves
// it). Reads a .sim file (JSON) and builds one of its circuits for Circuit to simulate: it places
// each component's ports on the grid and joins them through wires, tunnels and splitters into
// bit-level nets, then gives each component its behaviour.
package circuitsim.standin;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.Gson;

import circuitsim.standin.Circuit.Part;
import circuitsim.standin.Circuit.Pin;
import circuitsim.standin.Circuit.Port;
import circuitsim.standin.Circuit.Register;

public final class SimFile {
	private static final Set<String> DISPLAY_ONLY =
			Set.of("Text", "Probe", "LED", "HexDisplay", "SevenSegmentDisplay", "LEDMatrix", "Breakpoint");
	private static final Map<String, String> OPPOSITE =
			Map.of("EAST", "WEST", "WEST", "EAST", "NORTH", "SOUTH", "SOUTH", "NORTH");

	private static final class FileJson {
		String version;
		List<CircuitJson> circuits;
	}

	private static final class CircuitJson {
		String name;
		List<ComponentJson> components;
		List<WireJson> wires;
	}

	private static final class ComponentJson {
		String name;
		int x, y;
		Map<String, String> properties;
	}

	private static final class WireJson {
		int x, y, length;
		boolean isHorizontal;
	}

	private final FileJson file;
	private final int version; // 1.9.2b gives 10902

	private SimFile(FileJson file) {
		this.file = file;
		String[] numbers = file.version.replaceAll("[^0-9.]", "").split("\\.");
		this.version = Integer.parseInt(numbers[0]) * 10000 + Integer.parseInt(numbers[1]) * 100 + Integer.parseInt(numbers[2]);
	}

	public static SimFile load(Path path) throws IOException {
		try (Reader reader = Files.newBufferedReader(path)) {
			return new SimFile(new Gson().fromJson(reader, FileJson.class));
		}
	}

	public List<String> circuitNames() {
		return file.circuits.stream().map(circuit -> circuit.name).toList();
	}

	/** Builds the circuit of that exact name; the file's other circuits are not built. */
	public Circuit build(String name) {
		CircuitJson circuit = file.circuits.stream().filter(c -> c.name.equals(name)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("No circuit named " + name));
		return new Builder(circuit).build();
	}

	private final class Builder {
		private final CircuitJson circuit;
		private final UnionFind bits = new UnionFind();
		private final List<Port> ports = new ArrayList<>();
		private final List<long[]> portPoints = new ArrayList<>(); // {x, y} of each port
		private final List<Part> parts = new ArrayList<>();
		private final List<Pin> pins = new ArrayList<>();
		private final Map<String, Port> tunnels = new HashMap<>();

		Builder(CircuitJson circuit) {
			this.circuit = circuit;
		}

		Circuit build() {
			for (ComponentJson component : circuit.components) add(component);
			connectWires();
			Map<Integer, Integer> netOfRoot = new HashMap<>();
			for (Port port : ports) {
				for (int i = 0; i < port.bits(); i++) {
					port.nets[i] = netOfRoot.computeIfAbsent(bits.find(port.nets[i]), root -> netOfRoot.size());
				}
			}
			return new Circuit(circuit.name, netOfRoot.size(), ports, parts, pins);
		}

		/** A port at (dx, dy) from the component's top-left corner, with fresh nodes for its bits. */
		private Port port(ComponentJson component, int[] at, int width) {
			Port port = new Port(width);
			for (int i = 0; i < width; i++) port.nets[i] = bits.add();
			ports.add(port);
			portPoints.add(new long[] { component.x + at[0], component.y + at[1] });
			return port;
		}

		private void add(ComponentJson component) {
			String kind = component.name.substring(component.name.lastIndexOf('.') + 1);
			Map<String, String> p = component.properties == null ? Map.of() : component.properties;
			int width = number(p, "Bitsize", 1);
			String dir = p.getOrDefault("Direction", "EAST");
			boolean eastWest = dir.equals("EAST") || dir.equals("WEST");
			switch (kind) {
				case "PinPeer", "ConstantPeer" -> {
					int w = Math.max(2, Math.min(8, width));
					int h = (int) Math.floor((1 + (width - 1) / 8) * 1.5 + 0.5);
					String base = p.getOrDefault("Base", "BINARY");
					if (kind.equals("ConstantPeer") && !base.equals("BINARY")) {
						h = 2;
						w = base.equals("HEXADECIMAL") ? Math.max(2, 1 + (width - 1) / 4)
								: Math.max(2, (int) Math.ceil(width / 3.322)) + (width == 32 ? 1 : 0);
					}
					Port port = port(component, eastWest ? front(dir, w, h / 2) : front(dir, h, w / 2), width);
					if (kind.equals("ConstantPeer")) {
						Circuit.put(port, constant(p.getOrDefault("Value", "0")), 0);
					} else {
						boolean input = !"No".equals(p.get("Is input?"));
						if (input) Circuit.put(port, 0, 0);
						pins.add(new Pin(p.getOrDefault("Label", ""), input, port));
					}
				}
				case "Tunnel" -> {
					String label = p.getOrDefault("Label", "");
					int t = p.containsKey("Width") ? Integer.parseInt(p.get("Width"))
							: Math.max(1, (int) Math.ceil(label.length() * 7.82666015625 / 10));
					Port port = port(component, eastWest ? front(dir, t + 2, 1) : front(dir, 3, (t + 1) / 2), width);
					if (!label.isEmpty()) join(tunnels.computeIfAbsent(label + "/" + width, key -> port), port);
				}
				case "SplitterPeer" -> splitter(component, p, width, dir);
				case "AndGatePeer", "OrGatePeer", "NandGatePeer", "NorGatePeer", "XorGatePeer", "XnorGatePeer",
						"NotGatePeer" -> gate(component, p, kind.replace("GatePeer", ""), width, dir);
				case "MultiplexerPeer" -> {
					int select = number(p, "Selector bits", 1);
					int inputs = 1 << select, length = inputs + 2;
					int selectAt = "Left/Top".equals(p.get("Selector location")) ? 0 : length;
					Port[] in = new Port[inputs];
					for (int i = 0; i < inputs; i++) in[i] = port(component, back(dir, 3, i + 1), width);
					int depth = dir.equals("EAST") || dir.equals("SOUTH") ? 1 : 2;
					Port sel = port(component, eastWest ? new int[] { depth, selectAt } : new int[] { selectAt, depth }, select);
					Port out = port(component, front(dir, 3, length / 2), width);
					parts.add(c -> {
						Port chosen = in[c.value(sel)];
						if (c.unknown(sel) != 0) c.drive(out, 0, -1);
						else c.drive(out, c.value(chosen), c.unknown(chosen));
					});
				}
				case "AdderPeer" -> {
					Port a = port(component, new int[] { 0, 1 }, width), b = port(component, new int[] { 0, 3 }, width);
					Port carryIn = port(component, new int[] { 2, 0 }, 1), out = port(component, new int[] { 4, 2 }, width);
					Port carryOut = port(component, new int[] { 2, 4 }, 1);
					parts.add(c -> {
						if ((c.unknown(a) | c.unknown(b)) != 0) {
							c.drive(out, 0, -1);
							c.drive(carryOut, 0, -1);
							return;
						}
						long sum = Integer.toUnsignedLong(c.value(a)) + Integer.toUnsignedLong(c.value(b)) + (c.bit(carryIn, 0) == 1 ? 1 : 0);
						c.drive(out, (int) sum, 0);
						c.drive(carryOut, (int) (sum >>> width), 0);
					});
				}
				case "ComparatorPeer" -> {
					boolean signed = !"Unsigned".equals(p.get("Comparison Type"));
					Port a = port(component, new int[] { 0, 1 }, width), b = port(component, new int[] { 0, 3 }, width);
					Port less = port(component, new int[] { 4, 1 }, 1), equal = port(component, new int[] { 4, 2 }, 1);
					Port greater = port(component, new int[] { 4, 3 }, 1);
					parts.add(c -> {
						int unknown = (c.unknown(a) | c.unknown(b)) != 0 ? -1 : 0;
						int shift = 64 - width;
						long x = signed ? (long) c.value(a) << shift >> shift : Integer.toUnsignedLong(c.value(a));
						long y = signed ? (long) c.value(b) << shift >> shift : Integer.toUnsignedLong(c.value(b));
						c.drive(less, x < y ? 1 : 0, unknown);
						c.drive(equal, x == y ? 1 : 0, unknown);
						c.drive(greater, x > y ? 1 : 0, unknown);
					});
				}
				case "BitExtenderPeer" -> {
					int inBits = number(p, "Input Bitsize", 1), outBits = number(p, "Output Bitsize", 1);
					String type = p.getOrDefault("Extension Type", "ZERO");
					Port in = port(component, new int[] { 0, 2 }, inBits), out = port(component, new int[] { 4, 2 }, outBits);
					parts.add(c -> {
						int unknown = c.unknown(in), value = c.value(in);
						// An input that no one drives leaves the output unknown, as before its first change.
						if (unknown == Circuit.mask(inBits)) {
							c.drive(out, 0, -1);
							return;
						}
						if (outBits > inBits && (type.equals("ONE") || type.equals("SIGN") && c.bit(in, inBits - 1) == 1)) {
							value |= -1 << inBits;
						}
						c.drive(out, value, unknown);
					});
				}
				case "RegisterPeer" -> parts.add(new Register(p.getOrDefault("Label", ""),
						port(component, new int[] { 0, 2 }, width), port(component, new int[] { 0, 3 }, 1),
						port(component, new int[] { 1, 4 }, 1), port(component, new int[] { 3, 4 }, 1),
						port(component, new int[] { 4, 2 }, width)));
				// Any kind not matched above throws here, for example a clock, a RAM, a ROM or a
				// nested subcircuit. CircuitSim itself simulates all of these.
				default -> {
					if (!DISPLAY_ONLY.contains(kind.replaceAll("Peer$", ""))) {
						throw new IllegalArgumentException("Unsupported component " + component.name + " in circuit " + circuit.name);
					}
				}
			}
		}

		private void splitter(ComponentJson component, Map<String, String> p, int width, String dir) {
			int fanouts = number(p, "Fanouts", 2);
			// The Bit keys count only when they are exactly Bit 0 .. Bit width-1.
			boolean useKeys = p.keySet().stream().filter(key -> key.startsWith("Bit ")).count() == width;
			for (int i = 0; i < width; i++) useKeys &= p.containsKey("Bit " + i);
			int[] fanoutOf = new int[width];
			int used = 0;
			for (int i = 0; i < width; i++) {
				String fanout = useKeys ? p.get("Bit " + i) : "";
				fanoutOf[i] = !useKeys ? i / ((width + fanouts - 1) / fanouts) : fanout.equals("None") ? -1 : Integer.parseInt(fanout);
				used = Math.max(used, fanoutOf[i] + 1);
			}
			boolean topLeft = !"Right/Down".equals(p.get("Input location"));
			Port joined = port(component, back(dir, 2, topLeft ? 0 : used + 1), width);
			for (int j = 0; j < used; j++) {
				List<Integer> bitsOfJ = new ArrayList<>();
				for (int i = 0; i < width; i++) if (fanoutOf[i] == j) bitsOfJ.add(i);
				if (bitsOfJ.isEmpty()) continue;
				Port fanout = port(component, front(dir, 2, topLeft ? used + 1 - j : j), bitsOfJ.size());
				for (int k = 0; k < bitsOfJ.size(); k++) bits.union(joined.nets[bitsOfJ.get(k)], fanout.nets[k]);
			}
		}

		private void gate(ComponentJson component, Map<String, String> p, String kind, int width, String dir) {
			boolean not = kind.equals("Not");
			int n = not ? 1 : number(p, "Number of Inputs", 2), h = not ? 2 : 4;
			boolean[] negate = new boolean[n];
			boolean anyNegated = false;
			for (int i = 0; i < n; i++) {
				// Since 1.9.0 a NOT gate ignores Negate 0.
				negate[i] = "Yes".equals(p.get("Negate " + i)) && !(not && version >= 10900);
				anyNegated |= negate[i];
			}
			boolean legacy = version <= 10805 || "Yes".equals(p.get("Legacy Gate Input Placement"));
			int w = (not ? 3 : 4) + (anyNegated || n > 5 && !legacy ? 1 : 0);
			Port[] in = new Port[n];
			for (int i = 0; i < n; i++) {
				int row = n == 1 ? 1 : n % 2 == 1 ? i + 2 - (n - 1) / 2 : i < n / 2 ? i + 2 - n / 2 : i + 3 - n / 2;
				in[i] = port(component, back(dir, w, row), width);
			}
			Port out = port(component, front(dir, w, h / 2), width);
			String upper = kind.toUpperCase();
			boolean invert = upper.startsWith("N") || upper.equals("XNOR");
			char op = upper.endsWith("AND") ? 'A' : upper.endsWith("OR") && !upper.startsWith("X") ? 'O' : 'X';
			parts.add(c -> {
				int value = 0, unknown = 0;
				for (int b = 0; b < width; b++) {
					byte result = Circuit.X;
					boolean allUnknown = true;
					for (int i = 0; i < n; i++) {
						byte s = c.bit(in[i], b);
						if (s != Circuit.X && negate[i]) s ^= 1;
						allUnknown &= s == Circuit.X;
						if (i == 0) result = s;
						else if (op == 'A') result = (byte) (result == 1 && s == 1 ? 1 : 0);
						else if (op == 'O') result = (byte) (result == 1 || s == 1 ? 1 : 0);
						else result = (byte) (result != Circuit.X && s != Circuit.X && result != s ? 1 : 0);
					}
					if (allUnknown) unknown |= 1 << b;
					else if ((result == 1) != invert) value |= 1 << b;
				}
				c.drive(out, value, unknown);
			});
		}

		/** Joins ports at the same grid point, or at points that wires connect; then tunnels. */
		private void connectWires() {
			UnionFind points = new UnionFind();
			Map<Long, Integer> pointIds = new HashMap<>();
			List<long[]> all = new ArrayList<>(portPoints);
			for (WireJson wire : circuit.wires) {
				all.add(new long[] { wire.x, wire.y });
				all.add(new long[] { wire.x + (wire.isHorizontal ? wire.length : 0), wire.y + (wire.isHorizontal ? 0 : wire.length) });
			}
			for (long[] point : all) pointIds.computeIfAbsent(key(point), key -> points.add());
			for (WireJson wire : circuit.wires) {
				int start = pointIds.get(key(new long[] { wire.x, wire.y }));
				for (Map.Entry<Long, Integer> point : pointIds.entrySet()) {
					long x = point.getKey() >> 32, y = (int) (long) point.getKey();
					boolean on = wire.isHorizontal ? y == wire.y && x >= wire.x && x <= wire.x + wire.length
							: x == wire.x && y >= wire.y && y <= wire.y + wire.length;
					if (on) points.union(start, point.getValue());
				}
			}
			// A net takes the width of its first port; a port of another width stays out of it.
			Map<Integer, Port> first = new HashMap<>();
			for (int i = 0; i < ports.size(); i++) {
				Port port = ports.get(i);
				join(first.computeIfAbsent(points.find(pointIds.get(key(portPoints.get(i)))), root -> port), port);
			}
		}

		private void join(Port a, Port b) {
			if (a.bits() != b.bits()) return;
			for (int i = 0; i < a.bits(); i++) bits.union(a.nets[i], b.nets[i]);
		}
	}

	/** The point at offset along the face at the back of a component facing dir, depth deep. */
	private static int[] back(String dir, int depth, int offset) {
		return switch (dir) {
			case "WEST" -> new int[] { depth, offset };
			case "NORTH" -> new int[] { offset, depth };
			case "SOUTH" -> new int[] { offset, 0 };
			default -> new int[] { 0, offset };
		};
	}

	/** The point at offset along the face that a component facing dir points to. */
	private static int[] front(String dir, int depth, int offset) {
		return back(OPPOSITE.getOrDefault(dir, "WEST"), depth, offset);
	}

	private static long key(long[] point) {
		return point[0] << 32 | (point[1] & 0xffffffffL);
	}

	private static int number(Map<String, String> properties, String key, int fallback) {
		return properties.containsKey(key) ? Integer.parseInt(properties.get(key)) : fallback;
	}

	/** "0x…" or "x…" is hex, "0b…" or "b…" binary, anything else decimal, kept to 32 bits. */
	private static int constant(String text) {
		String value = text.trim().toLowerCase();
		if (value.matches("(0?x).*")) return (int) Long.parseLong(value.substring(value.indexOf('x') + 1), 16);
		if (value.matches("(0?b).*")) return (int) Long.parseLong(value.substring(value.indexOf('b') + 1), 2);
		return (int) Long.parseLong(value);
	}

	private static final class UnionFind {
		private int[] parent = new int[64];
		private int size;

		int add() {
			if (size == parent.length) parent = java.util.Arrays.copyOf(parent, size * 2);
			parent[size] = size;
			return size++;
		}

		int find(int node) {
			while (parent[node] != node) node = parent[node] = parent[parent[node]];
			return node;
		}

		void union(int a, int b) {
			parent[find(a)] = find(b);
		}
	}
}
