/*
 * Command-line entry point that turns flags into exactly one Action plus optional profile, domain,
 * identity, cred, app name and show id, then calls the matching DynamoDBReader method. Parsing
 * happens first, then the profile falls back to the AWS_PROFILE environment variable, and only
 * then is the reader built and the action dispatched. Usage errors exit with status 2 and
 * FailedException with status 1; any other Throwable just prints its stack trace.
 */
package org.rallavan.tools.dynamoreader;

import org.zinutils.exceptions.InvalidUsageException;

public class Main {
	/**
	 * NONE is the sentinel meaning no action flag has been seen yet; each other constant is set by
	 * one action flag.
	 */
	enum Action {
		NONE, // internal
		ALL, APPS, APP, ASSEMBLIES, ASSEMBLY, DOMAINS, IDENTITIES, SHOW, TOKENS, USERS
	}

	public static void main(String[] args) {
		Action action = Action.NONE;
		String profile = null;
		String indomain = null;
		String identity = null;
		String cred = null;
		String appname = null;
		String showid = null;
		try {
			// Flags that take a value advance i to consume the next argument, so "--app foo
			// --indomain d" sets APP at i=0, reads "foo" at i=1, sees "--indomain" at i=2 and
			// reads "d" at i=3.
			for (int i=0;i<args.length;i++) {
				switch (args[i]) {
				case "--profile":
					if (profile != null)
						throw new InvalidUsageException("cannot specify profile more than once");
					i++;
					if (i < args.length)
						profile = args[i];
					else
						throw new InvalidUsageException("--profile <profile>");
					break;
				// Empty-string arguments are skipped rather than reported as invalid options.
				case "":
					break;
				case "--all":
					// Any second action flag throws, even a repeat of the same one, so at most one
					// action is ever chosen.
					if (action != Action.NONE)
						throw new InvalidUsageException("can only specify one action");
					action = Action.ALL;
					break;
				case "--apps":
					if (action != Action.NONE)
						throw new InvalidUsageException("can only specify one action");
					action = Action.APPS;
					break;
				case "--app":
					if (action != Action.NONE)
						throw new InvalidUsageException("can only specify one action");
					action = Action.APP;
					i++;
					if (i < args.length)
						appname = args[i];
					else
						throw new InvalidUsageException("--app <app>");
					break;
				case "--assemblies":
					if (action != Action.NONE)
						throw new InvalidUsageException("can only specify one action");
					action = Action.ASSEMBLIES;
					break;
				case "--assembly":
					if (action != Action.NONE)
						throw new InvalidUsageException("can only specify one action");
					action = Action.ASSEMBLY;
					// The assembly name shares appname with --app; this works because only one
					// action can be chosen.
					i++;
					if (i < args.length)
						appname = args[i];
					else
						throw new InvalidUsageException("--assembly <assembly>");
					break;
				case "--domains":
					if (action != Action.NONE)
						throw new InvalidUsageException("can only specify one action");
					action = Action.DOMAINS;
					break;
				case "--identities":
					if (action != Action.NONE)
						throw new InvalidUsageException("can only specify one action");
					action = Action.IDENTITIES;
					break;
				case "--show":
					if (action != Action.NONE)
						throw new InvalidUsageException("can only specify one action");
					action = Action.SHOW;
					i++;
					if (i < args.length)
						showid = args[i];
					else
						throw new InvalidUsageException("--show <id>");
					break;
				case "--tokens":
					if (action != Action.NONE)
						throw new InvalidUsageException("can only specify one action");
					action = Action.TOKENS;
					break;
				case "--users":
					if (action != Action.NONE)
						throw new InvalidUsageException("can only specify one action");
					action = Action.USERS;
					break;
				case "--indomain":
					if (indomain != null)
						throw new InvalidUsageException("can only specify one domain");
					i++;
					if (i < args.length)
						indomain = args[i];
					else
						throw new InvalidUsageException("--indomain <domain>");
					break;
				case "--identity":
					if (identity != null)
						throw new InvalidUsageException("can only specify one identity");
					i++;
					if (i < args.length)
						identity = args[i];
					else
						throw new InvalidUsageException("--identity <identity>");
					break;
				case "--cred":
					if (cred != null)
						throw new InvalidUsageException("can only specify one cred");
					i++;
					if (i < args.length)
						cred = args[i];
					else
						throw new InvalidUsageException("--cred <cred>");
					break;
				default:
					throw new InvalidUsageException("invalid option: " + args[i]);
				}
			}
			// An explicit --profile takes precedence over the environment variable.
			if (profile == null) {
				profile = System.getenv("AWS_PROFILE");
				if (profile == null)
					throw new InvalidUsageException("Must specify --profile or env var AWS_PROFILE");
			}
			DynamoDBReader reader = new DynamoDBReader(profile);
			switch (action) {
			case NONE:
				// NONE means no action flag was given on the command line.
				throw new InvalidUsageException("must specify one of --all, --apps, --app, --assemblies, --domains, --identities, --tokens, --users");
			case ALL:
				reader.allKeys();
				break;
			case APP:
				// appname is always set once APP is chosen, so in practice only a missing
				// --indomain reaches this error.
				if (indomain == null || appname == null)
					throw new InvalidUsageException("--app <name> --indomain <domain>");
				else
					reader.app(appname, indomain);
				break;
			case APPS:
				// indomain is passed as null when --indomain was not given.
				reader.apps(indomain);
				break;
			case ASSEMBLIES:
				reader.assemblies(indomain);
				break;
			case ASSEMBLY:
				if (indomain == null || appname == null)
					throw new InvalidUsageException("--assembly <name> --indomain <domain>");
				else
					reader.assembly(appname, indomain);
				break;
			case DOMAINS:
				reader.domains();
				break;
			case IDENTITIES:
				// With --cred, the lookup goes by credential and any --indomain value is ignored.
				if (cred == null)
					reader.identities(indomain);
				else
					reader.identityForCred(cred);
				break;
			case SHOW:
				// showid is non-null here because --show fails without a following value.
				reader.showitem(showid);
				break;
			case TOKENS:
				// identity is null unless --identity was given.
				reader.tokens(identity);
				break;
			case USERS:
				reader.users(indomain);
				break;
			}
		} catch (InvalidUsageException e) {
			System.err.println("Usage: (--all|--apps|--app|--assemblies|--assembly|--domains|--show|--tokens|--users)");
			System.err.println("  " + e.getMessage());
			System.exit(2);
		} catch (FailedException e) {
            System.err.println(e.getMessage());
            System.exit(1);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

}
