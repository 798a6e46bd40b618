/*
 * Exercises the dynamoreader command line end to end. It starts a node server from
 * stubs/dynamodb.js once, fed items.json and a generated file, then launches Main in a separate
 * JVM for each case and checks exit code, stdout and stderr. The server process lives in a static
 * field, so every test relies on it being started before all tests and destroyed after. run
 * captures one child's results. assertPrints requires exit 0 and exact stdout, while assertUsage
 * requires exit 2 and a usage text carrying the indented error line.
 */
package org.rallavan.tools.dynamoreader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs Main in a child JVM, as a user runs the tool, against the DynamoDB stand-in started with
 * src/test/resources/items.json.
 */
class MainTest {
	/**
	 * Set by startStandIn and destroyed by stopStandIn; every test's child JVM relies on this
	 * server running.
	 */
	private static Process standIn;

	@BeforeAll
	static void startStandIn() throws Exception {
		// A table past 1 MB for --users: 300 items of 8,000 characters, whose keys put the
		// challenger records after the first page of a scan.
		StringBuilder live = new StringBuilder("{\"RallavanLiveEntities\": [{\"_key\": {\"S\": \"rallavan://example.com/domain\"}}, "
				+ "{\"_key\": {\"S\": \"challenger://example.com/login/alice\"}}, {\"_key\": {\"S\": \"challenger://example.com/login/bob\"}}");
		// Each generated item holds 8,000 characters, so 300 items carry about 2.4 million
		// characters of data, well past 1 MB, after the three key records written first.
		for (int i=0;i<300;i++)
			live.append(", {\"_key\": {\"S\": \"blob://example.com/" + i + "\"}, \"data\": {\"S\": \"" + "x".repeat(8000) + "\"}}");
		// Written to a temporary file because the node process takes the data as a path argument;
		// deleteOnExit removes it when the test JVM ends.
		Path liveFile = Files.createTempFile("live", ".json");
		Files.writeString(liveFile, live.append("]}").toString());
		liveFile.toFile().deleteOnExit();
		// stderr is inherited so server errors appear in the test log, while stdout stays piped so
		// the readiness line can be read.
		standIn = new ProcessBuilder("node", "stubs/dynamodb.js", "src/test/resources/items.json", liveFile.toString()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Blocks until the server writes its first line; null means it closed stdout, for example
		// by exiting, before printing anything.
		String ready = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
		assertTrue(ready != null && ready.contains("ready"), "the stand-in did not start");
	}

	@AfterAll
	static void stopStandIn() {
		standIn.destroy();
	}

	/**
	 * Outcome of one child run: exit code plus everything written to stdout and stderr.
	 */
	static class Run {
		int exit;
		String out;
		String err;
	}

	/**
	 * Builds the java command from the running JVM's home and class path, so the child loads the
	 * same Main and libraries the test was compiled against.
	 */
	static Run run(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), Main.class.getName()));
		cmd.addAll(List.of(args));
		// stderr goes to a file rather than a pipe because only stdout is drained before waitFor;
		// an undrained stderr pipe could fill and block the child.
		File err = File.createTempFile("dynamoreader", ".err");
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectError(err);
		// Removing AWS_PROFILE makes --profile the only source of a profile, which the
		// missing-profile usage test depends on.
		pb.environment().remove("AWS_PROFILE");
		// Points the child's AWS client at the local port with fixed credential values, so no
		// developer credentials or remote endpoint are involved.
		pb.environment().put("AWS_ENDPOINT_URL", "http://localhost:4567");
		pb.environment().put("AWS_ACCESS_KEY_ID", "local");
		pb.environment().put("AWS_SECRET_ACCESS_KEY", "local");
		Process p = pb.start();
		Run ret = new Run();
		// stdout is read to the end before waitFor; waiting first could hang if the child fills
		// the pipe buffer.
		ret.out = new String(p.getInputStream().readAllBytes());
		ret.exit = p.waitFor();
		// The error file is read only after exit, so it holds the complete stderr.
		ret.err = Files.readString(err.toPath());
		err.delete();
		return ret;
	}

	/**
	 * lines("a", "b") gives "a\nb\n", matching output where every printed line ends with a
	 * newline.
	 */
	static String lines(String... lines) {
		return String.join("\n", lines) + "\n";
	}

	static void assertPrints(String expected, String... args) throws Exception {
		Run r = run(args);
		assertEquals(0, r.exit, r.err);
		assertEquals(expected, r.out);
	}

	/**
	 * For message "can only specify one action", stderr must contain "Usage: " and also "  can
	 * only specify one action\n".
	 */
	static void assertUsage(String message, String... args) throws Exception {
		Run r = run(args);
		assertEquals(2, r.exit);
		assertTrue(r.err.contains("Usage: ") && r.err.contains("  " + message + "\n"), r.err);
	}

	@Test
	void allListsEveryKey() throws Exception {
		Run r = run("--profile", "demo-dev", "--all");
		assertEquals(0, r.exit, r.err);
		// split drops the trailing empty string, so output of 21 newline-terminated keys yields
		// exactly 21 parts.
		assertEquals(21, r.out.split("\n").length);
		assertTrue(r.out.contains("\nchallenger://example.com/login/bob\n"));
	}

	@Test
	void appsWithAndWithoutDomain() throws Exception {
		// Without --indomain a "Found" header and every domain print; with --indomain only that
		// domain's block prints, with no header, whatever the argument order.
		assertPrints(lines("Found 2 apps", "  domain acme.org (1 apps)", "    app shop", "  domain example.com (1 apps)", "    app chat"), "--profile", "demo-dev", "--apps");
		assertPrints(lines("  domain example.com (1 apps)", "    app chat"), "--apps", "--indomain", "example.com", "--profile", "demo-dev");
	}

	@Test
	void appFollowsItsRecords() throws Exception {
		assertPrints(lines("app chat for example.com is stored in arena://example.com/apps/chat",
				"the latest version is 1.2",
				"version 1.2 of app chat for example.com is stored in package://example.com/chat/1.2",
				"chat:1.2", "  deployed: true",
				"  assemblies:", "    cs://chat-asm", "  webzips:", "    cs://chat-web",
				"  flascklib:", "    lib://flas/1.0", "  dependencies:", "    package://example.com/util/3.1"),
				"--profile", "demo-dev", "--app", "chat", "--indomain", "example.com");
		// An unknown app is reported on stdout with exit 0, not as an error.
		assertPrints(lines("there is no app shop in example.com"), "--profile", "demo-dev", "--app", "shop", "--indomain", "example.com");
	}

	@Test
	void assemblies() throws Exception {
		assertPrints(lines("Found 2 assemblies", "  domain acme.org (1 assemblies)", "    assembly store", "  domain example.com (1 assemblies)", "    assembly main"), "--profile", "demo-dev", "--assemblies");
	}

	@Test
	void assemblyListsItsPackages() throws Exception {
		assertPrints(lines("assembly main in example.com", "  title: \"Main page\"", "  templates: cs://main-tpl",
				"  package 0:", "    css   0 => cs://main-css", "    js    0 => cs://main-js", "    js    1 => cs://chat-js",
				"    asset 0 => cs://logo", "    init  0 for \"chat\"", "      references package \"chat\"", "      references package \"util\"",
				"  package 1:"),
				"--profile", "demo-dev", "--assembly", "main", "--indomain", "example.com");
	}

	@Test
	void identityForCred() throws Exception {
		assertPrints(lines("rallavan://example.com/identity/alice"), "--profile", "demo-dev", "--identities", "--cred", "alice-pw");
		Run r = run("--profile", "demo-dev", "--cred", "bob-pw", "--identities");
		// A missing credential exits with 1, apart from the 2 used for usage errors, and reports
		// on stderr.
		assertEquals(1, r.exit);
		assertTrue(r.err.contains("there is no credential for bob-pw\n"), r.err);
	}

	@Test
	void showPrintsNestedItem() throws Exception {
		assertPrints(lines("Item package://example.com/chat/1.2:",
				"  _key: \"package://example.com/chat/1.2\"",
				"  assemblies: list", "    [0]: map", "        key: \"chat-asm\"",
				"  dependencies: list", "    [0]: map", "        refersTo: \"package://example.com/util/3.1\"",
				"  deployed: uh AttributeValue(BOOL=true)",
				"  flascklib: map", "    refersTo: \"lib://flas/1.0\"",
				"  packageName: \"chat\"", "  version: \"1.2\"",
				"  webzips: list", "    [0]: map", "        key: \"chat-web\""),
				"--profile", "demo-dev", "--show", "package://example.com/chat/1.2");
		// A missing object, by contrast, is treated as a usage error with exit 2.
		assertUsage("there is no object package://example.com/chat/9", "--profile", "demo-dev", "--show", "package://example.com/chat/9");
	}

	@Test
	void tokensWithAnIdentity() throws Exception {
		Run r = run("--profile", "demo-dev", "--tokens");
		assertEquals(0, r.exit, r.err);
		assertEquals(lines("Found 3 validated tokens in 2 domains", "  domain acme.org", "    token tok3/s3 => rallavan://acme.org/identity/carol",
				"  domain example.com", "    token tok1/s1 => rallavan://example.com/identity/alice", "    token tok2/s2 => rallavan://example.com/identity/bob"),
				r.out.replaceAll(" \\[until [^\\]]*\\]", ""));
		r = run("--profile", "demo-dev", "--tokens", "--identity", "rallavan://example.com/identity/bob");
		// With --identity the output is a single line beginning with the token, its domain, and
		// the s value.
		assertTrue(r.out.startsWith("tok2.example.com s2 ") && r.out.split("\n").length == 1, r.out);
	}

	@Test
	void domainsOnceSorted() throws Exception {
		assertPrints(lines("Found 2 domains", "  domain acme.org", "  domain example.com"), "--profile", "demo-dev", "--domains");
	}

	@Test
	void identitiesWithTheirCreds() throws Exception {
		String example = lines("  domain example.com (2 users)", "    identity alice", "      cred alice-pw", "      cred alice-key", "    identity bob", "      cred bob-pw");
		assertPrints(lines("Found 2 domains", "  domain acme.org (1 users)", "    identity carol", "      cred carol-pw") + example, "--profile", "demo-dev", "--identities");
		assertPrints(example, "--profile", "demo-dev", "--identities", "--indomain", "example.com");
	}

	@Test
	void usersByDomain() throws Exception {
		assertPrints(lines("Found 2 domains", "  domain acme.org (0 users)", "  domain example.com (2 users)", "    user alice", "    user bob"), "--profile", "demo-dev", "--users");
		// The demo-staging profile yields one hint line instead of a domain list, still with exit
		// 0.
		assertPrints(lines("There are no challenger records in the database - did you mean --identities?"), "--profile", "demo-staging", "--users");
	}

	@Test
	void usersReadsPastTheFirstPage() throws Exception {
		// Runs against the generated table; alice and bob are listed only if the scan reads beyond
		// its first page.
		assertPrints(lines("  domain example.com (2 users)", "    user alice", "    user bob"), "--profile", "demo-live", "--users", "--indomain", "example.com");
	}

	@Test
	void usageErrors() throws Exception {
		assertUsage("Must specify --profile or env var AWS_PROFILE", "--all");
		// No action flag gives this message; the next cases cover a repeated action, an option
		// lacking its value and an unknown option.
		assertUsage("must specify one of --all, --apps, --app, --assemblies, --domains, --identities, --tokens, --users", "--profile", "demo-dev");
		assertUsage("can only specify one action", "--profile", "demo-dev", "--all", "--all");
		assertUsage("--indomain <domain>", "--profile", "demo-dev", "--apps", "--indomain");
		assertUsage("invalid option: --list", "--profile", "demo-dev", "--list");
	}
}
