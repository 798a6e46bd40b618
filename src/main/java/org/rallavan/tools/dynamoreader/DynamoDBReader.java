/*
 * Reads and prints entities from one DynamoDB table through the AWS SDK's async client, blocking
 * on each returned future with get(). Listing methods page through full-table scans that project
 * only _key and filter on a key prefix and substring. They then pull domain and name parts out of
 * each key with a regex and print them grouped by domain. Detail methods fetch items by exact _key
 * with getItem, and app() follows pointsTo attributes from one item to the next. Every scan is
 * assembled by scanner(), so the placeholder maps must hold the right entries before a scan is
 * built.
 */
package org.rallavan.tools.dynamoreader;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zinutils.collections.SetMap;
import org.zinutils.exceptions.HaventConsideredThisException;
import org.zinutils.exceptions.InvalidUsageException;
import org.zinutils.utils.StringComparator;

import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.dynamodb.DynamoDbAsyncClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.GetItemRequest;
import software.amazon.awssdk.services.dynamodb.model.GetItemResponse;
import software.amazon.awssdk.services.dynamodb.model.ScanRequest;
import software.amazon.awssdk.services.dynamodb.model.ScanResponse;

/**
 * Prints entities from one DynamoDB table chosen by profile. The ean and eav maps are shared
 * across calls and go into every scan built by scanner(), so each method clears eav and sets the
 * placeholders its own filter uses.
 */
public class DynamoDBReader {
	private DynamoDbAsyncClient db;
	/**
	 * Placeholder names for expressions. '#key' stays for the object's lifetime because every scan
	 * projects it, while tokens() adds two more names and removes them again when its loop ends.
	 */
	private final Map<String, String> ean = new TreeMap<String, String>();
	private final Map<String, AttributeValue> eav = new TreeMap<String, AttributeValue>();
	/**
	 * Full-key match for app secondary keys: group 1 is the domain and group 2 the app name, and
	 * neither group may contain a slash.
	 */
	private final Pattern matchAppsArena = Pattern.compile("seckey://([^/]*)/arena/apps/org.rallavan.secondaries.PackageByName/([^/]*)");
	private final Pattern matchAssembly = Pattern.compile("assembler://([^/]*)/assembly/([^/]*)");
	private final Pattern matchDomain = Pattern.compile("rallavan://([^/]*)/domain");
	/**
	 * Group 1 is the domain and group 2 the token id taken from a security token key.
	 */
	private final Pattern matchToken = Pattern.compile("security://([^/]*)/token/([^/]*)");
	private final String table;

	/**
	 * Builds a client for the named credentials profile in a fixed region and picks the table from
	 * the profile suffix. 'ops-live' selects the live table, 'ops-staging' the staging one and
	 * 'ops-dev' the dev one; any other suffix throws before the constructor returns.
	 */
	public DynamoDBReader(String profile) {
		DefaultCredentialsProvider provider = DefaultCredentialsProvider.builder().profileName(profile).build();
		db = DynamoDbAsyncClient.builder().credentialsProvider(provider).region(Region.US_EAST_1).build();
		ean.put("#key", "_key");
		if (profile.endsWith("-live"))
			table = "RallavanLiveEntities";
		else if (profile.endsWith("-staging"))
			table = "RallavanStagingEntities";
		else if (profile.endsWith("-dev"))
			table = "RallavanDevRobinEntities";
		else
			throw new HaventConsideredThisException("cannot handle profile " + profile);
	}

	/**
	 * Prints the _key of every item in the table. The scan has no filter, so it is built without
	 * eav, because DynamoDB rejects a request that carries value placeholders its expressions
	 * never use.
	 */
	public void allKeys() throws InterruptedException, ExecutionException {
		// A null start key begins at the first page. Each later request resumes from the key the
		// previous page ended on, and an empty last-evaluated key marks the final page.
		Map<String, AttributeValue> lev = null;
		do {
			ScanResponse scanner = db.scan(scanner(lev, false).build()).get();
			// Items hold only _key because scanner() projects '#key'.
			for (Map<String,AttributeValue> i : scanner.items()) {
				System.out.println(i.get("_key").s());
			}
			lev = scanner.lastEvaluatedKey();
		} while (!lev.isEmpty());
	}

	public void apps(String indomain) throws InterruptedException, ExecutionException {
		if (indomain == null)
			indomain = "";
		else
			indomain = indomain + "/";
		Map<String, AttributeValue> lev = null;
		eav.clear();
		eav.put(":pbn", AttributeValue.builder().s("/arena/apps/org.rallavan.secondaries.PackageByName/").build());
		eav.put(":seckey", AttributeValue.builder().s("seckey://" + indomain).build());

		SetMap<String, String> result = new SetMap<String, String>(new StringComparator(), new StringComparator());
		do {
			ScanResponse scanner = db.scan(scanner(lev, true).filterExpression("begins_with(#key, :seckey) AND contains(#key, :pbn)").build()).get();
			for (Map<String,AttributeValue> i : scanner.items()) {
				String key = i.get("_key").s();
				Matcher m = matchAppsArena.matcher(key);
				// The filter only checks a prefix and a substring; the full regex match then drops
				// keys with extra segments, such as one ending in '/PackageByName/chat/old'.
				if (m.matches()) {
					result.add(m.group(1), m.group(2));
				}
			}
			lev = scanner.lastEvaluatedKey();
		} while (!lev.isEmpty());
		// The total line is printed only when no domain was given, since a single domain's count
		// already appears on its header line.
		if (indomain.equals(""))
			System.out.println("Found " + result.totalSize() + " apps");
		for (String d : result.keySet()) {
			Set<String> apps = result.get(d);
			System.out.println("  domain " + d + " (" + apps.size() + " apps)");
			for (String a : apps)
				System.out.println("    app " + a);
		}
	}

	/**
	 * Follows a chain of four lookups: name secondary key, then the arena it points to, then the
	 * arena's latestVersion, then the version secondary key and the entity it points to. A missing
	 * item at any step prints a message and returns.
	 */
	public void app(String appname, String indomain) throws Exception {
		Map<String, AttributeValue> skm = new TreeMap<String, AttributeValue>();
		skm.put("_key", AttributeValue.builder().s("seckey://" + indomain + "/arena/apps/org.rallavan.secondaries.PackageByName/" + appname).build());
		GetItemResponse sk = db.getItem(GetItemRequest.builder().tableName(table).key(skm).build()).get();
		if (!sk.hasItem()) {
			System.out.println("there is no app " + appname + " in " + indomain);
			return;
		}
		AttributeValue arenaKey = sk.item().get("pointsTo");
		System.out.println("app " + appname + " for " + indomain + " is stored in " + arenaKey.s());
		Map<String, AttributeValue> akm = new TreeMap<String, AttributeValue>();
		akm.put("_key", arenaKey);
		GetItemResponse arena = db.getItem(GetItemRequest.builder().tableName(table).key(akm).build()).get();
		// This message and the one after the version lookup are identical, so the output alone
		// does not show which of the two items was missing.
		if (!arena.hasItem()) {
			System.out.println("the arena for app " + appname + " in " + indomain + " could not be loaded");
			return;
		}
		// latestVersion picks the next key. With 'chat' in 'acme' and version '3', the key ends in
		// 'PackageByNameVersion/chat/3'.
		String latestVersion = arena.item().get("latestVersion").s();
		System.out.println("the latest version is " + latestVersion);
		
		Map<String, AttributeValue> skvkm = new TreeMap<String, AttributeValue>();
		skvkm.put("_key", AttributeValue.builder().s("seckey://" + indomain + "/arena/apps/org.rallavan.secondaries.PackageByNameVersion/" + appname + "/" + latestVersion).build());
		GetItemResponse skv = db.getItem(GetItemRequest.builder().tableName(table).key(skvkm).build()).get();
		if (!skv.hasItem()) {
			System.out.println("there is no app " + appname + " in " + indomain);
			return;
		}
		AttributeValue arenaNameVersion = skv.item().get("pointsTo");
		System.out.println("version " + latestVersion + " of app " + appname + " for " + indomain + " is stored in " + arenaNameVersion.s());
		Map<String, AttributeValue> nvekm = new TreeMap<String, AttributeValue>();
		nvekm.put("_key", arenaNameVersion);
		GetItemResponse nve = db.getItem(GetItemRequest.builder().tableName(table).key(nvekm).build()).get();
		if (!nve.hasItem()) {
			System.out.println("the arena for app " + appname + " in " + indomain + " could not be loaded");
			return;
		}
		Map<String, AttributeValue> entity = nve.item();
		System.out.println(entity.get("packageName").s() + ":" + entity.get("version").s());
		System.out.println("  deployed: " + entity.get("deployed").bool());
		if (entity.containsKey("assemblies")) {
			System.out.println("  assemblies:");
			for (AttributeValue a : entity.get("assemblies").l())
				System.out.println("    cs://" + a.m().get("key").s());
		}
		if (entity.containsKey("webzips")) {
			System.out.println("  webzips:");
			for (AttributeValue a : entity.get("webzips").l())
				System.out.println("    cs://" + a.m().get("key").s());
		}
		if (entity.containsKey("sources")) {
			System.out.println("  sources:");
			for (AttributeValue a : entity.get("sources").l())
				System.out.println("    cs://" + a.m().get("key").s());
		}
		if (entity.containsKey("unitTests")) {
			System.out.println("  unitTests:");
			for (AttributeValue a : entity.get("unitTests").l())
				System.out.println("    cs://" + a.m().get("key").s());
		}
		if (entity.containsKey("systemTests")) {
			System.out.println("  systemTests:");
			for (AttributeValue a : entity.get("systemTests").l())
				System.out.println("    cs://" + a.m().get("key").s());
		}
		if (entity.containsKey("flascklib")) {
			System.out.println("  flascklib:");
			System.out.println("    " + entity.get("flascklib").m().get("refersTo").s());
		}
		if (entity.containsKey("modules")) {
			System.out.println("  modules:");
			for (AttributeValue a : entity.get("modules").l())
				System.out.println("    " + a.m().get("refersTo").s());
		}
		if (entity.containsKey("dependencies")) {
			System.out.println("  dependencies:");
			for (AttributeValue a : entity.get("dependencies").l())
				System.out.println("    " + a.m().get("refersTo").s());
		}
		if (entity.containsKey("flim")) {
			System.out.println("  flim:");
			for (AttributeValue a : entity.get("flim").l())
				System.out.println("    cs://" + a.m().get("key").s());
		}
		if (entity.containsKey("livejs")) {
			System.out.println("  livejs:");
			for (AttributeValue a : entity.get("livejs").l())
				System.out.println("    cs://" + a.m().get("key").s());
		}
		if (entity.containsKey("mockjs")) {
			System.out.println("  mockjs:");
			for (AttributeValue a : entity.get("mockjs").l())
				System.out.println("    cs://" + a.m().get("key").s());
		}
		if (entity.containsKey("livejar")) {
			System.out.println("  livejar:");
			for (AttributeValue a : entity.get("livejar").l())
				System.out.println("    cs://" + a.m().get("key").s());
		}
		if (entity.containsKey("mockjar")) {
			System.out.println("  mockjar:");
			for (AttributeValue a : entity.get("mockjar").l())
				System.out.println("    cs://" + a.m().get("key").s());
		}
	}

	public void assemblies(String indomain) throws InterruptedException, ExecutionException {
		if (indomain == null)
			indomain = "";
		else
			indomain = indomain + "/";
		Map<String, AttributeValue> lev = null;
		eav.clear();
		eav.put(":ass", AttributeValue.builder().s("/assembly/").build());
		eav.put(":key", AttributeValue.builder().s("assembler://" + indomain).build());

		SetMap<String, String> result = new SetMap<String, String>(new StringComparator(), new StringComparator());
		do {
			ScanResponse scanner = db.scan(scanner(lev, true).filterExpression("begins_with(#key, :key) AND contains(#key, :ass)").build()).get();
			for (Map<String,AttributeValue> i : scanner.items()) {
				String key = i.get("_key").s();
				Matcher m = matchAssembly.matcher(key);
				if (m.matches()) {
					result.add(m.group(1), m.group(2));
				}
			}
			lev = scanner.lastEvaluatedKey();
		} while (!lev.isEmpty());
		if (indomain.equals(""))
			System.out.println("Found " + result.totalSize() + " assemblies");
		for (String d : result.keySet()) {
			Set<String> apps = result.get(d);
			System.out.println("  domain " + d + " (" + apps.size() + " assemblies)");
			for (String a : apps)
				System.out.println("    assembly " + a);
		}
	}
	
	public void assembly(String appname, String indomain) throws InterruptedException, ExecutionException {
		Map<String, AttributeValue> skm = new TreeMap<String, AttributeValue>();
		skm.put("_key", AttributeValue.builder().s("assembler://" + indomain + "/assembly/" + appname).build());
		GetItemResponse sk = db.getItem(GetItemRequest.builder().tableName(table).key(skm).build()).get();
		if (!sk.hasItem()) {
			System.out.println("there is no app " + appname + " in " + indomain);
			return;
		}
		Map<String, AttributeValue> entity = sk.item();
		System.out.println("assembly " + appname + " in " + indomain);
		System.out.println("  title: \"" + entity.get("title").s() + "\"");
		if (entity.containsKey("templates"))
			System.out.println("  templates: cs://" + entity.get("templates").m().get("key").s());
		if (entity.containsKey("packages")) {
			int pkg = 0;
			for (AttributeValue u : entity.get("packages").l()) {
				System.out.println("  package " + pkg++ + ":");
				assemblyPackage(u.m());
			}
		}
	}

	/**
	 * All four sections sit under the check for 'css', so javascript, assets and inits are read
	 * only when css exists. Each section numbers entries from 0, which is why k is reset between
	 * loops. An init prints its packageName and then each plain string in its packages list.
	 */
	private void assemblyPackage(Map<String, AttributeValue> m) {
		if (m.containsKey("css")) {
			int k = 0;
			for (AttributeValue c : m.get("css").l())
				System.out.println("    css   " + (k++) + " => cs://" + c.m().get("key").s());
			k = 0;
			for (AttributeValue c : m.get("javascript").l())
				System.out.println("    js    " + (k++) + " => cs://" + c.m().get("key").s());
			k = 0;
			for (AttributeValue c : m.get("assets").l())
				System.out.println("    asset " + (k++) + " => cs://" + c.m().get("key").s());
			k = 0;
			for (AttributeValue c : m.get("inits").l()) {
				Map<String, AttributeValue> m1 = c.m();
				System.out.println("    init  " + (k++) + " for \"" + m1.get("packageName").s() + "\"");
				for (AttributeValue p : m1.get("packages").l())
					System.out.println("      references package \"" + p.s()+ "\"");
			}
		}
	}

	public void domains() throws InterruptedException, ExecutionException {
		Map<String, AttributeValue> lev = null;
		eav.clear();
		eav.put(":domain", AttributeValue.builder().s("/domain").build());
		eav.put(":rallavan", AttributeValue.builder().s("rallavan://").build());

		Set<String> result = new TreeSet<String>();
		do {
			ScanResponse scanner = db.scan(scanner(lev, true).filterExpression("begins_with(#key, :rallavan) AND contains(#key, :domain)").build()).get();
			for (Map<String,AttributeValue> i : scanner.items()) {
				String domain = i.get("_key").s();
				Matcher m = matchDomain.matcher(domain);
				if (m.matches()) {
					result.add(m.group(1));
				}
			}
			lev = scanner.lastEvaluatedKey();
		} while (!lev.isEmpty());
		System.out.println("Found " + result.size() + " domains");
		for (String d : result)
			System.out.println("  domain " + d);
	}
	
	public void identities(String indomain) throws InterruptedException, ExecutionException {
		if (indomain == null)
			indomain = "";

		Map<String, AttributeValue> lev = null;
		eav.clear();
		// Unlike apps, no slash is added here. 'acme' makes the substring 'acme/domain', and the
		// empty default makes it '/domain', which every domain record contains.
		eav.put(":domain", AttributeValue.builder().s(indomain + "/domain").build());
		eav.put(":rallavan", AttributeValue.builder().s("rallavan://").build());

		Set<String> result = new TreeSet<String>();
		do {
			ScanResponse scanner = db.scan(scanner(lev, true).filterExpression("begins_with(#key, :rallavan) AND contains(#key, :domain)").build()).get();
			for (Map<String,AttributeValue> i : scanner.items()) {
				String domain = i.get("_key").s();
				Matcher m = matchDomain.matcher(domain);
				if (m.matches()) {
					result.add(m.group(1));
				}
			}
			lev = scanner.lastEvaluatedKey();
		} while (!lev.isEmpty());
		if (indomain.equals(""))
			System.out.println("Found " + result.size() + " domains");
		// Each domain gets its own full scan from the table start, so the table is read once per
		// domain on top of the domain pass.
		for (String d : result) {
			// eav is emptied per domain because the inner filter uses different placeholders, and
			// leftovers from the domain pass would make the request invalid.
			eav.clear();
			String prefix;
			if (indomain.length() == 0)
				prefix = "rallavan://[^/]*/identity/";
			else
				prefix = "rallavan://" + d + "/identity/";
			eav.put(":identity", AttributeValue.builder().s("rallavan").build());
			eav.put(":domainIdentity", AttributeValue.builder().s(d + "/identity/").build());

			Map<String, String> users = new TreeMap<String, String>();
			lev = null;
			do {
				ScanResponse scanner = db.scan(scanner(lev, true).filterExpression("begins_with(#key, :identity) AND contains(#key, :domainIdentity)").build()).get();
				for (Map<String,AttributeValue> i : scanner.items()) {
					String userid = i.get("_key").s();
					String user = userid.replaceAll(prefix, "");
					// The short name is kept for display and sorting, and the full key is kept for
					// the credentials lookup.
					users.put(user, userid);
				}
				lev = scanner.lastEvaluatedKey();
			} while (!lev.isEmpty());
			System.out.println("  domain " + d + " (" + users.size() + " users)");
			for (Map.Entry<String, String> u : users.entrySet()) {
				System.out.println("    identity " + u.getKey());
				showCredentials(u.getValue());
			}
		}
	}

	/**
	 * Looks up a credential record under the fixed cross.domain prefix and prints the uri inside
	 * its identity map. A missing record raises FailedException instead of printing.
	 */
	public void identityForCred(String cred) throws InterruptedException, ExecutionException, FailedException {
		Map<String, AttributeValue> skm = new TreeMap<String, AttributeValue>();
		skm.put("_key", AttributeValue.builder().s("security://cross.domain/credential/" + cred).build());
		GetItemResponse gir = db.getItem(GetItemRequest.builder().tableName(table).key(skm).build()).get();
		if (!gir.hasItem())
			throw new FailedException("there is no credential for "+ cred);
		Map<String, AttributeValue> item = gir.item();
		System.out.println(item.get("identity").m().get("uri").s());
	}

	/**
	 * Reads one identity item by its full key and prints each credentials entry. The credential
	 * key prefix is removed with replaceFirst, so only the trailing credential id shows.
	 */
	private void showCredentials(String user) throws InterruptedException, ExecutionException {
		Map<String, AttributeValue> skm = new TreeMap<String, AttributeValue>();
		skm.put("_key", AttributeValue.builder().s(user).build());
		GetItemResponse gir = db.getItem(GetItemRequest.builder().tableName(table).key(skm).build()).get();
		List<AttributeValue> creds = gir.item().get("credentials").l();
		for (AttributeValue c : creds)
			System.out.println("      cred " + c.m().get("refersTo").s().replaceFirst("security://cross.domain/credential/", ""));
	}
	
	/**
	 * Prints any item, found by exact key, as an indented tree; a missing item raises
	 * InvalidUsageException.
	 */
	public void showitem(String showid) throws InterruptedException, ExecutionException {
		Map<String, AttributeValue> skm = new TreeMap<String, AttributeValue>();
		skm.put("_key", AttributeValue.builder().s(showid).build());
		GetItemResponse gir = db.getItem(GetItemRequest.builder().tableName(table).key(skm).build()).get();
		if (!gir.hasItem())
			throw new InvalidUsageException("there is no object " + showid);
		System.out.println("Item " + showid + ":");
		// Copying into a TreeMap prints top-level attributes in name order; nested maps print in
		// whatever order the SDK map gives.
		showItem("  ", new TreeMap<String, AttributeValue>(gir.item()));
	}

	/**
	 * Prints 'name: ' without a newline and lets showAV finish the line, so nested content starts
	 * on the following lines.
	 */
	private void showItem(String prefix, Map<String, AttributeValue> item) {
		for (Map.Entry<String, AttributeValue> e : item.entrySet()) {
			System.out.print(prefix + e.getKey() + ": ");
			showAV(prefix, e.getValue());
		}
	}

	/**
	 * Tries string, number, list and map in that order. Numbers arrive as strings and print
	 * unquoted. hasL and hasM tell whether a list or map was actually set. Any other type, such as
	 * a boolean, binary value or set, prints through toString after 'uh'.
	 */
	private void showAV(String prefix, AttributeValue value) {
		if (value.s() != null)
			System.out.println("\"" + value.s() + "\"");
		else if (value.n() != null)
			System.out.println(value.n());
		else if (value.hasL()) {
			System.out.println("list");
			showList(prefix + "  ", value);
		} else if (value.hasM()) {
			System.out.println("map");
			showItem(prefix + "  ", value.m());
		} else
			System.out.println("uh " + value);
	}

	/**
	 * Numbers entries from 0 at the list's prefix. An entry that is itself a list or map indents
	 * its contents four spaces deeper than its index label.
	 */
	private void showList(String prefix, AttributeValue value) {
		int k = 0;
		for (AttributeValue i : value.l()) {
			System.out.print(prefix + "[" + (k++) + "]: ");
			showAV(prefix + "  ", i);
		}
	}

	/**
	 * Lists login users per domain. It first confirms that some key starts with 'challenger'
	 * before running the domain pass and one scan per domain.
	 */
	public void users(String indomain) throws InterruptedException, ExecutionException {
		if (indomain == null)
			indomain = "";

		eav.clear();
		eav.put(":challenger", AttributeValue.builder().s("challenger").build());
		// The filter runs after reading, so a page can hold no challenger record while a later one
		// does: read on until one is found or the table ends.
		Map<String, AttributeValue> lev = null;
		ScanResponse scanner;
		do {
			scanner = db.scan(scanner(lev, true).filterExpression("begins_with(#key, :challenger)").build()).get();
			lev = scanner.lastEvaluatedKey();
		} while (scanner.count() == 0 && !lev.isEmpty());
		if (scanner.count() == 0) {
			System.out.println("There are no challenger records in the database - did you mean --identities?");
			return;
		}
		
		// lev is reset so the domain pass starts at the first page rather than where the probe
		// stopped.
		lev = null;
		eav.clear();
		eav.put(":domain", AttributeValue.builder().s(indomain + "/domain").build());
		eav.put(":rallavan", AttributeValue.builder().s("rallavan://").build());

		Set<String> result = new TreeSet<String>();
		do {
			scanner = db.scan(scanner(lev, true).filterExpression("begins_with(#key, :rallavan) AND contains(#key, :domain)").build()).get();
			for (Map<String,AttributeValue> i : scanner.items()) {
				String domain = i.get("_key").s();
				Matcher m = matchDomain.matcher(domain);
				if (m.matches()) {
					result.add(m.group(1));
				}
			}
			lev = scanner.lastEvaluatedKey();
		} while (!lev.isEmpty());
		if (indomain.equals(""))
			System.out.println("Found " + result.size() + " domains");
		for (String d : result) {
			eav.clear();
			String prefix = "challenger://[^/]*" + d + "/login/";
			eav.put(":challenger", AttributeValue.builder().s("challenger").build());
			eav.put(":domainLogin", AttributeValue.builder().s(d + "/login/").build());

			Set<String> users = new TreeSet<String>();
			lev = null;
			do {
				scanner = db.scan(scanner(lev, true).filterExpression("begins_with(#key, :challenger) AND contains(#key, :domainLogin)").build()).get();
				for (Map<String,AttributeValue> i : scanner.items()) {
					String user = i.get("_key").s().replaceAll(prefix, "");
					users.add(user);
				}
				lev = scanner.lastEvaluatedKey();
			} while (!lev.isEmpty());
			System.out.println("  domain " + d + " (" + users.size() + " users)");
			for (String u : users)
				System.out.println("    user " + u);
		}
	}

	/**
	 * Collects token records that carry an identity. With forIdentity null it prints all of them
	 * grouped by domain with totals; otherwise it prints only those whose identity uri equals
	 * forIdentity, through readable().
	 */
	public void tokens(String forIdentity) throws InterruptedException, ExecutionException {
		Map<String, AttributeValue> lev = null;
		// These two names serve only this method's projection below.
		ean.put("#ttl", "_ttl");
		ean.put("#identity", "identity");
		eav.clear();
		eav.put(":security", AttributeValue.builder().s("security://").build());
		eav.put(":token", AttributeValue.builder().s("/token/").build());

		SetMap<String, ShowToken> result = new SetMap<String, ShowToken>(new StringComparator(), new ShowTokenComparator());
		do {
			// This projectionExpression replaces the '#key' one set by scanner(). It fetches only
			// the key, _ttl, the nested identity uri and secret.
			ScanResponse scanner = db.scan(scanner(lev, true)
											.filterExpression("begins_with(#key, :security) AND contains(#key, :token)")
											.projectionExpression("#key, #ttl, #identity.uri, secret")
											.build()).get();
			for (Map<String,AttributeValue> i : scanner.items()) {
				String tok = i.get("_key").s();
				// _ttl holds epoch seconds as a number string. Multiplying by 1000 gives the
				// milliseconds Date expects, so '1700000000' becomes 1700000000000.
				Date ttl = new Date(Long.parseLong(i.get("_ttl").n()) * 1000);
				String secret = i.get("secret").s();
				String identity = null;
				if (i.containsKey("identity")) {
					Map<String, AttributeValue> id = i.get("identity").m();
					identity = id.get("uri").s();
				}
				Matcher m = matchToken.matcher(tok);
				if (m.matches()) {
					// Tokens without an identity map are skipped in both modes.
					if (identity != null && (forIdentity == null || forIdentity.equals(identity))) {
						result.add(m.group(1), new ShowToken(m.group(1), m.group(2), identity, secret, ttl));
					}
				}
			}
			lev = scanner.lastEvaluatedKey();
		} while (!lev.isEmpty());
		// Dropped again, since a later scan that sent them unused would be rejected.
		ean.remove("#ttl");
		ean.remove("#identity");
		if (forIdentity == null) {
			System.out.println("Found " + result.totalSize() + " validated tokens in " + result.keySet().size() + " domains");
			for (String d : result) {
				System.out.println("  domain " + d);
				for (ShowToken k : result.get(d))
					System.out.println("    token " + k);
			}
		} else {
			for (ShowToken t : result.values())
				System.out.println(t.readable());
		}
	}


	/**
	 * Base builder for every scan: table name, the ean placeholders (always needed because the
	 * projection uses '#key'), and eav only when the caller's filter uses values. It also sets a
	 * '#key'-only projection and the page start key. Callers add their filter, and may override
	 * the projection, before build().
	 */
	private ScanRequest.Builder scanner(Map<String, AttributeValue> lev, boolean withValues) {
		ScanRequest.Builder ret = ScanRequest.builder().tableName(table).expressionAttributeNames(ean);
		if (withValues)
			ret = ret.expressionAttributeValues(eav);
		ret = ret.projectionExpression("#key").exclusiveStartKey(lev);
		return ret;
	}
}
