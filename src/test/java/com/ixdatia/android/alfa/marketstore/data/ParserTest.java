/*
 * Feeds Parser XML pages wrapped in the same odp-api/page envelope StoreServer writes, plus JSON
 * app logs, and pins down each method's result for complete, partial, empty and malformed input. A
 * well-formed page lacking the expected element gives an empty collection or null, depending on
 * the method. Text that is not XML gives null for the list and detail parsers, "0" for the unread
 * count and an empty map for the app log. The last test checks that a DOCTYPE with an external
 * entity or an external DTD never brings outside content into a value.
 */
package com.ixdatia.android.alfa.marketstore.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

/** Parser on the store's answers, in the shapes the stand-in serves them, and on broken ones. */
public class ParserTest {
	/**
	 * JUnit creates a new test object for each test method, so each test gets its own Parser.
	 */
	private final Parser p = new Parser();

	/**
	 * Matches StoreServer.page character for character, so inputs differ from the server's answers
	 * only in the inner part.
	 */
	private static String page(String inner) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<odp-api><page>" + inner + "</page></odp-api>\n";
	}

	/**
	 * Unlike StoreServer.result, this does not escape the message, so only plain text is passed to
	 * it here.
	 */
	private static String result(boolean success, String message) {
		return "<result><success>" + success + "</success><message>" + message + "</message></result>";
	}

	@Test
	public void assetListReadsEachAssetAndSkipsOnesWithoutId() {
		ArrayList<ApplicationInfo> apps = p.parseAssets(page("<Assets>"
				+ "<Asset id=\"101\" price=\"Free\" type=\"android\"><images><img id=\"icon\" src=\"img/icon-101.png\"/></images><attributes>"
				+ "<attribute id=\"Title\">Chess Master</attribute><attribute id=\"bundleid\">com.example.chess</attribute>"
				+ "<attribute id=\"rate\">4.5</attribute><attribute id=\"totalrates\">12</attribute><attribute id=\"nosuch\">x</attribute>"
				+ "</attributes><downloadurl href=\"apk/101.apk\"/></Asset>"
				+ "<Asset price=\"$1.99\" type=\"android\"/>"
				+ "<Asset id=\"100\" price=\"Free\" type=\"alfaodp\"><attributes><attribute id=\"rate\">n/a</attribute></attributes>"
				+ "<downloadurl href=\"http://localhost:8642/download/100.apk\"/></Asset>"
				+ "<Asset id=\"105\" price=\"Free\" type=\"android\" recId=\"M2001\" new=\"true\" sender=\"96170000002\"/>"
				+ "</Assets>"));
		// Three of the four assets: the Asset with no id attribute is dropped and document order
		// is kept, so index 1 is asset 100 and index 2 is asset 105.
		assertEquals(3, apps.size());
		ApplicationInfo chess = apps.get(0);
		assertEquals("101", chess.getUuid());
		assertEquals("Free", chess.getPrice());
		assertEquals("Chess Master", chess.getName());
		assertEquals("com.example.chess", chess.getBundleID());
		assertEquals(4.5f, chess.getRating(), 0);
		assertEquals(12, chess.getRatingsCnt());
		// The icon URL comes from the img whose id is icon; a list answer carries no screenshots,
		// which gives an empty list, not null.
		assertEquals("img/icon-101.png", chess.getImageURL());
		assertTrue(chess.getScreenShots().isEmpty());
		// In the list parse the relative href apk/101.apk gives a null app URL, while asset 100's
		// absolute URL is kept; parseAssetDetails below keeps a relative one.
		assertNull(chess.getAppURL());
		assertEquals("http://localhost:8642/download/100.apk", apps.get(1).getAppURL());
		// A rate of n/a reads as 0 instead of failing the asset.
		assertEquals(0f, apps.get(1).getRating(), 0);
		ApplicationInfo rec = apps.get(2);
		// These values come from the Asset's recId, new and sender attributes rather than from
		// child elements.
		assertEquals("M2001", rec.getRecommendationID());
		assertTrue(rec.isNewRecommendation());
		assertEquals("96170000002", rec.getRecommendedBy());

		// An empty Assets and a result-only page both give an empty list. Null, empty text, a cut
		// document and plain text give null, so a caller can tell "no results" from "unreadable
		// answer".
		assertTrue(p.parseAssets(page("<Assets></Assets>")).isEmpty());
		assertTrue(p.parseAssets(page(result(false, "Not logged in"))).isEmpty());
		assertNull(p.parseAssets(null));
		assertNull(p.parseAssets(""));
		assertNull(p.parseAssets("<odp-api><page><Assets><Asset id=\"1\">"));
		assertNull(p.parseAssets("Not logged in"));
	}

	@Test
	public void assetDetailsReadScreenshotsAndDownloadUrl() {
		ApplicationInfo app = p.parseAssetDetails(page("<Assets><Asset id=\"102\" price=\"$1.99\" type=\"android\"><images>"
				+ "<img id=\"icon\" src=\"img/icon-102.png\"/><img id=\"screenshot1\" src=\"img/shot-102-1.png\"/>"
				+ "<img id=\"screenshot2\" src=\"img/shot-102-2.png\"/><img src=\"img/none.png\"/></images>"
				+ "<attributes><attribute id=\"description\">Race &amp; win</attribute><attribute id=\"filesize\">0.05 MB</attribute></attributes>"
				+ "<downloadurl href=\"apk/102.apk\"/></Asset><Asset id=\"103\" price=\"Free\"/></Assets>"));
		// Only the first Asset is taken: the answer is 102 although 103 follows it.
		assertEquals("102", app.getUuid());
		assertEquals("$1.99", app.getPrice());
		assertEquals("img/icon-102.png", app.getImageURL());
		// Only the screenshot imgs are collected, in document order; the icon and the img without
		// an id are not among them.
		assertEquals(Arrays.asList("img/shot-102-1.png", "img/shot-102-2.png"), app.getScreenShots());
		// Entities are decoded: Race &amp; win reads back as Race & win.
		assertEquals("Race & win", app.getDescription());
		assertEquals("0.05 MB", app.getFileSize());
		assertEquals("apk/102.apk", app.getAppURL());

		// The result is null with no Asset and with an Asset without an id. It is also null for
		// asset 104, which has an id and a download URL but no images or attributes.
		assertNull(p.parseAssetDetails(page("<Assets></Assets>")));
		assertNull(p.parseAssetDetails(page("<Assets><Asset price=\"Free\"/></Assets>")));
		assertNull(p.parseAssetDetails(page("<Assets><Asset id=\"104\"><downloadurl href=\"apk/104.apk\"/></Asset></Assets>")));
		assertNull(p.parseAssetDetails("<odp-api>"));
	}

	@Test
	public void boughtAssetsAreKeyedByBundleIdAndMarkedDownloaded() {
		HashMap<String, ApplicationInfo> bought = p.parseBoughtAssets(page("<Assets>"
				+ "<Asset id=\"103\" price=\"$0.99\" type=\"android\"><attributes><attribute id=\"bundleid\">com.example.puzzlesouk</attribute>"
				+ "<attribute id=\"version\">2.1</attribute><attribute id=\"purchaseid\">P1001</attribute></attributes></Asset>"
				+ "<Asset id=\"109\" price=\"Free\"><attributes><attribute id=\"title\">No package</attribute></attributes></Asset>"
				+ "</Assets>"));
		// The map key is the bundleid attribute, so asset 109, which has none, is dropped.
		assertEquals(1, bought.size());
		ApplicationInfo puzzle = bought.get("com.example.puzzlesouk");
		assertEquals("103", puzzle.getUuid());
		assertEquals("2.1", puzzle.getVersion());
		assertEquals("P1001", puzzle.getPurchaseID());
		// A bought asset is marked DOWNLOADED as it is parsed.
		assertEquals(ApplicationInfo.APPSTATE.DOWNLOADED, puzzle.getAppState());
		assertTrue(p.parseBoughtAssets(page("<Assets/>")).isEmpty());
		// An unclosed root gives null, while a self-closing empty Assets gives an empty map.
		assertNull(p.parseBoughtAssets("<Assets>"));
	}

	@Test
	public void bannersAndCategoriesSkipIncompleteEntries() {
		ArrayList<BannerInfo> banners = p.parseBanners(page("<links>"
				+ "<link type=\"top\" href=\"http://localhost:8642/promo/t1\"><img id=\"t1\" src=\"img/banner-t1.png\"/>"
				+ "<title>Summer</title><description>Deals</description></link>"
				+ "<link type=\"top\" href=\"http://localhost:8642/promo/t2\"><title>No image</title></link>"
				+ "<link type=\"bottom\" href=\"http://localhost:8642/promo/b1\"><img id=\"b1\" src=\"img/banner-b1.png\"/></link>"
				+ "</links>"));
		// The top link without an img is skipped. The type is not a filter, so top and bottom
		// banners both come back in document order.
		assertEquals(2, banners.size());
		assertEquals("http://localhost:8642/promo/t1", banners.get(0).getHref());
		assertEquals("img/banner-t1.png", banners.get(0).getImageURL());
		assertEquals("img/banner-b1.png", banners.get(1).getImageURL());
		assertTrue(p.parseBanners(page("<links></links>")).isEmpty());
		assertNull(p.parseBanners("<links"));

		ArrayList<CategoryInfo> cats = p.parseCategories(page("<Categories><Category id=\"1\">Games</Category>"
				+ "<Category>Nameless</Category><Category id=\"2\">News &amp; Weather</Category></Categories>"));
		// The Category without an id attribute is dropped; names are the element text with
		// entities decoded.
		assertEquals(2, cats.size());
		assertEquals("1", cats.get(0).getId());
		assertEquals("Games", cats.get(0).getName());
		assertEquals("News & Weather", cats.get(1).getName());
		assertTrue(p.parseCategories(page("<Categories/>")).isEmpty());
		assertNull(p.parseCategories(null));
	}

	@Test
	public void singleValueAnswersAndTheirMissingNodes() {
		assertEquals("A1B2C3D4E5F60708", p.parseODPSerial(page("<odpserialno>A1B2C3D4E5F60708</odpserialno>")));
		// A page holding only a failed result has no odpserialno, so it gives null rather than the
		// message.
		assertNull(p.parseODPSerial(page(result(false, "Wrong code"))));
		assertNull(p.parseODPSerial("<odpserialno>"));

		String otp = page("<msisdn> 96170000001 </msisdn>" + result(true, "A code was sent by SMS to 96170000001"));
		// The msisdn is trimmed and must come out in 961 form. The 00 prefix is stripped, so
		// 0096170000001 gives 96170000001, while 70000001 without 961 gives null.
		assertEquals("96170000001", p.parseODPOTPResponse(otp));
		assertEquals("96170000001", p.parseODPOTPResponse(page("<msisdn>0096170000001</msisdn>")));
		assertNull(p.parseODPOTPResponse(page("<msisdn>70000001</msisdn>")));
		assertNull(p.parseODPOTPResponse(page(result(false, "Not logged in"))));

		// Whitespace around the count, newline included, is trimmed; a missing or unreadable count
		// reads as "0", never null.
		assertEquals("3", p.parseTAFUnreadCntResponse(page("<unreadMessageCount>\n3 </unreadMessageCount>")));
		assertEquals("0", p.parseTAFUnreadCntResponse(page(result(false, "Not logged in"))));
		assertEquals("0", p.parseTAFUnreadCntResponse(null));
		assertEquals("0", p.parseTAFUnreadCntResponse("<<"));

		// The token is trimmed the same way; a page with no token element gives null.
		assertEquals("9f3c2a", p.parseGetTokenResponse(page("<token> 9f3c2a\n</token>")));
		assertNull(p.parseGetTokenResponse(page("")));

		// A successful result maps to the fixed word success and a failed one to its message; a
		// page without a result element, or empty text, gives null.
		assertEquals("success", p.parseTAFSendResponse(page(result(true, "Recommendation sent"))));
		assertEquals("The number 70123456 is not a store subscriber",
				p.parseTAFSendResponse(page(result(false, "The number 70123456 is not a store subscriber"))));
		assertNull(p.parseTAFSendResponse(page("<unreadMessageCount>1</unreadMessageCount>")));
		assertNull(p.parseTAFSendResponse(""));

		// The error message loses its leading space and trailing newline.
		assertEquals("Your purchase was not accepted.", p.parseDownloadErrorMessage(page(result(false, " Your purchase was not accepted.\n"))));
		assertNull(p.parseDownloadErrorMessage(page("<Assets/>")));
		assertNull(p.parseDownloadErrorMessage(null));
	}

	@Test
	public void appLogRoundTripsAndSkipsBadEntries() {
		LocalApp chess = new LocalApp();
		chess.setBundleID("com.example.chess");
		chess.setAssetID("101");
		chess.setAppName("Chess Master");
		chess.setInstalled();
		LocalApp racing = new LocalApp();
		racing.setBundleID("com.example.racing");
		racing.setAssetID("102");
		HashMap<String, LocalApp> log = new HashMap<String, LocalApp>();
		log.put(chess.getBundleID(), chess);
		log.put(racing.getBundleID(), racing);

		// Writes the map to text and parses it back; the installed flag survives both as true and
		// as false.
		HashMap<String, LocalApp> back = p.parseLocalAppsLog(p.unParseLocalAppsLog(log));
		assertEquals(2, back.size());
		assertEquals("101", back.get("com.example.chess").getAssetID());
		assertTrue(back.get("com.example.chess").isInstalled());
		assertFalse(back.get("com.example.racing").isInstalled());

		// Entries are objects keyed by bundleid. The one without a bundleid and the bare 7 are
		// skipped, and of the two a.b entries the later one, aid 2, wins.
		HashMap<String, LocalApp> mixed = p.parseLocalAppsLog("[{\"aid\":\"105\"},7,{\"bundleid\":\"a.b\",\"aid\":\"1\"},{\"bundleid\":\"a.b\",\"aid\":\"2\"}]");
		assertEquals(1, mixed.size());
		assertEquals("2", mixed.get("a.b").getAssetID());
		// A cut array and null both give an empty map, not null, and unParseLocalAppsLog(null)
		// writes an empty array.
		assertTrue(p.parseLocalAppsLog("[{\"bundleid\":").isEmpty());
		assertTrue(p.parseLocalAppsLog(null).isEmpty());
		assertEquals("[]", p.unParseLocalAppsLog(null));
	}

	@Test
	public void externalEntitiesAndDtdsAreNeverRead() throws Exception {
		File secret = File.createTempFile("secret", ".txt");
		secret.deleteOnExit();
		Files.write(secret.toPath(), "TOPSECRET".getBytes("UTF-8"));
		// The DOCTYPE declares an external entity pointing at the temp file and uses it inside
		// token. The test passes whether parsing fails or drops the entity, as long as the file's
		// text never appears.
		String token = p.parseGetTokenResponse("<?xml version=\"1.0\"?><!DOCTYPE odp-api [<!ENTITY s SYSTEM \""
				+ secret.toURI() + "\">]><odp-api><page><token>t&s;</token></page></odp-api>");
		assertFalse(token != null && token.contains("TOPSECRET"));

		// The external DTD points at port 1 on localhost, where a fetch would fail, yet t1 must
		// still come back, so the DTD is not loaded.
		assertEquals("t1", p.parseGetTokenResponse("<?xml version=\"1.0\"?><!DOCTYPE odp-api SYSTEM \"http://localhost:1/odp.dtd\">"
				+ "<odp-api><page><token>t1</token></page></odp-api>"));
	}
}
