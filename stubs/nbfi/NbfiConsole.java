// Stand-in for the program in nbfi.dat that NBFILoader starts (stubs/release.sh packs it): it only appends
// its version, from its own manifest, and its arguments as one line to nbfi.out in the current folder.
package nbfi;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class NbfiConsole {
	public static void main(String[] args) throws IOException {
		new NbfiConsole().Start(args);
	}

	public void Start(String[] args) throws IOException {
		String line = NbfiConsole.class.getPackage().getImplementationVersion() + " " + String.join(" ", args) + "\n";
		Files.writeString(Paths.get("nbfi.out"), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}
}
