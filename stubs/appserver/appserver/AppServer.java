// Stand-in for the app server that the app posts its forms to (the loc_all_code endpoints).
// Written from the app's callers only: accounts and positions are kept in memory, answers are
// plain text in the shapes the screens and MyService parse.
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class AppServer {

	static class Compte {
		String code, nom, prenom, mail;
		String longitude = "0", latitude = "0", altitude = "0", precision = "0";
		long temps = 0;
	}

	private final HttpServer server;
	private final Map<String, Compte> comptes = new LinkedHashMap<String, Compte>();
	private final Random random = new Random();

	private AppServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/dev/loc_all_code/", this::traite);
		server.start();
	}

	public static AppServer start(int port) {
		try {
			return new AppServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) {
		AppServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Serveur d'application (stand-in) sur " + s.url());
	}

	private void traite(HttpExchange ex) throws IOException {
		String chemin = ex.getRequestURI().getPath();
		String page = chemin.substring(chemin.lastIndexOf('/') + 1);
		Map<String, String> f = formulaire(ex);
		String reponse;
		synchronized (this) {
			reponse = repond(page, f);
		}
		byte[] corps = reponse == null ? new byte[0] : reponse.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(reponse == null ? 404 : 200, corps.length == 0 ? -1 : corps.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(corps);
		}
	}

	// Lit le formulaire urlencodé, dans le jeu de caractères annoncé (ISO-8859-1 par défaut, comme UrlEncodedFormEntity)
	private static Map<String, String> formulaire(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String cs = "ISO-8859-1";
		if (type != null && type.contains("charset="))
			cs = type.substring(type.indexOf("charset=") + 8).trim();
		String corps = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> f = new HashMap<String, String>();
		for (String paire : corps.split("&")) {
			int i = paire.indexOf('=');
			if (i > 0)
				f.put(URLDecoder.decode(paire.substring(0, i), cs), URLDecoder.decode(paire.substring(i + 1), cs));
		}
		return f;
	}

	private String repond(String page, Map<String, String> f) {
		String code = f.getOrDefault("mon_code", "");
		Compte c = comptes.get(code);
		switch (page) {
		case "creat_customer.php":
			if (proprietaire(f.get("mon_mail")) != null)
				return "-1";
			Compte n = new Compte();
			do {
				n.code = String.valueOf(100000 + random.nextInt(900000));
			} while (comptes.containsKey(n.code));
			n.nom = f.getOrDefault("mon_nom", "");
			n.prenom = f.getOrDefault("mon_prenom", "");
			n.mail = f.getOrDefault("mon_mail", "");
			comptes.put(n.code, n);
			return "ok-" + n.code;
		case "find_customer.php":
			return c == null ? "-1" : c.mail + "\n" + c.nom + "\n" + c.prenom;
		case "updateuser_customer.php":
			if (c == null)
				return "inconnu";
			Compte autre = proprietaire(f.get("mon_mail"));
			if (autre != null && autre != c)
				return "-1";
			c.nom = f.getOrDefault("mon_nom", "");
			c.prenom = f.getOrDefault("mon_prenom", "");
			c.mail = f.getOrDefault("mon_mail", "");
			return "ok";
		case "delete_customer.php":
			return comptes.remove(code) == null ? "inconnu" : "ok";
		case "update_customer.php":
			if (c == null)
				return "inconnu";
			c.longitude = nombre(f.get("longitude"));
			c.latitude = nombre(f.get("latitude"));
			c.altitude = nombre(f.get("altitude"));
			c.precision = nombre(f.get("precision"));
			c.temps = System.currentTimeMillis();
			return "ok";
		case "info_customer.php":
		case "location_customer.php":
			StringBuilder sb = new StringBuilder();
			for (String k : code.split("\\{\\}")) {
				Compte m = comptes.get(k);
				boolean actif = m != null && m.temps > 0 && System.currentTimeMillis() - m.temps < 60000;
				if (m == null)
					m = new Compte();
				if (page.startsWith("info"))
					sb.append(k + "><" + (actif ? "actif" : "inactif") + "><" + m.longitude + "><" + m.latitude + "\n");
				else
					sb.append(k + "><" + (m.nom == null ? "" : m.nom) + "><" + (m.prenom == null ? "" : m.prenom) + "><"
							+ m.longitude + "><" + m.latitude + "><" + m.altitude + "><" + m.precision + "><"
							+ (actif ? "actif" : "inactif") + "\n");
			}
			return sb.toString();
		default:
			return null;
		}
	}

	// Nombre rendu comme une colonne numérique le rend : "0.0" devient "0", "2.50" devient "2.5"
	private static String nombre(String v) {
		try {
			return new BigDecimal(v).stripTrailingZeros().toPlainString();
		} catch (RuntimeException e) {
			return "0";
		}
	}

	private Compte proprietaire(String mail) {
		for (Compte c : comptes.values())
			if (c.mail.equalsIgnoreCase(mail == null ? "" : mail))
				return c;
		return null;
	}
}
