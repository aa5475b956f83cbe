/*
 * Turns XML responses from a store server into app, banner and category objects and single
 * strings, and converts a log of locally installed apps between JSON text and a map. Each XML
 * method follows the same path: it rejects null or empty input, parses through parseDocument,
 * selects nodes with XPath under /odp-api/page, fills objects, and closes its byte stream in
 * finally. The asset methods share setAppImage and setAppAttribute to copy child elements onto an
 * ApplicationInfo. Exceptions are swallowed at several levels, so a bad item is dropped from a
 * list, while a bad document yields null or a default value. parseLocalAppsLog and
 * unParseLocalAppsLog convert in opposite directions between LocalApp's JSON form and a map keyed
 * by bundle ID.
 */
package com.ixdatia.android.alfa.marketstore.data;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The class holds no fields; each method builds its own XPath object and document builder, so
 * calls share no state.
 */
public class Parser {
	/**
	 * Copies one attribute element's text onto the ApplicationInfo setter chosen by the element's
	 * id attribute, so "Title" and "TITLE" both reach setName. Ids with no branch are ignored. A
	 * missing id attribute throws a NullPointerException that the catch swallows, so that element
	 * changes nothing.
	 */
	private void setAppAttribute(Node attr, ApplicationInfo app)
	{
		try
		{
			String attributeID = attr.getAttributes().getNamedItem("id").getNodeValue();
			
			// Lowercasing with Locale.US keeps matching independent of the device locale; under a
			// Turkish default locale, for example, "TITLE" would not lowercase to "title".
			if (attributeID.toLowerCase(Locale.US).equals("title"))
			{
				app.setName(attr.getTextContent());
			}
			else if (attributeID.toLowerCase(Locale.US).equals("description"))
			{
				app.setDescription(attr.getTextContent());
			}
			else if (attributeID.toLowerCase(Locale.US).equals("version"))
			{
				app.setVersion(attr.getTextContent());
			}
			else if (attributeID.toLowerCase(Locale.US).equals("bundleId"))
			{
				app.setBundleID(attr.getTextContent());
			}			
			else if (attributeID.toLowerCase(Locale.US).equals("bundleid"))
			{
				app.setBundleID(attr.getTextContent());
			}
			else if (attributeID.toLowerCase(Locale.US).equals("purchaseid"))
			{
				app.setPurchaseID(attr.getTextContent());
			}
			else if (attributeID.toLowerCase(Locale.US).equals("compatibility"))
			{
				app.setCompatibility(attr.getTextContent());
			}
			else if (attributeID.toLowerCase(Locale.US).equals("developer"))
			{
				app.setCompanyName(attr.getTextContent());
			}
			else if (attributeID.toLowerCase(Locale.US).equals("pubdate"))
			{
				app.setPubDate(attr.getTextContent());
			}
			else if (attributeID.toLowerCase(Locale.US).equals("author"))
			{
				app.setAuthor(attr.getTextContent());
			}
			else if (attributeID.toLowerCase(Locale.US).equals("website"))
			{
				app.setCompanyURL(attr.getTextContent());
			}
			else if (attributeID.toLowerCase(Locale.US).equals("teststatus"))
			{
				app.setTestStatus(attr.getTextContent());
			}
			else if (attributeID.toLowerCase(Locale.US).equals("priority"))
			{
				app.setPriority(attr.getTextContent());
			}
			else if (attributeID.toLowerCase(Locale.US).equals("category"))
			{
				app.setCategory(attr.getTextContent());
			}
			else if (attributeID.toLowerCase(Locale.US).equals("pricecategory"))
			{
				app.setPriceCategory(attr.getTextContent());
			}			
			else if (attributeID.toLowerCase(Locale.US).equals("rate"))
			{
				// Float.parseFloat throws on text such as "4,5" or an empty string; the catch
				// below leaves the rating unset. Attributes applied by earlier calls for the same
				// app are kept.
				app.setRating(Float.parseFloat(attr.getTextContent()));
			}			
			else if (attributeID.toLowerCase(Locale.US).equals("totalrates"))
			{
				// Integer.parseInt rejects decimals, so "12.0" leaves the ratings count unset.
				app.setRatingsCnt(Integer.parseInt(attr.getTextContent()));
			}			
			else if (attributeID.toLowerCase(Locale.US).equals("supportcontact"))
			{
				app.setSupportContact(attr.getTextContent());
			}			
			else if (attributeID.toLowerCase(Locale.US).equals("filesize"))
			{
				app.setFileSize(attr.getTextContent());
			}
		}
		catch (Exception exc)
		{} // just ignore
	}
	
	/**
	 * Both "icon" and "mainitemimg" set the one image URL, so when an asset carries both, the
	 * later one in document order wins. Any other id, including a missing id attribute, adds the
	 * src as a screenshot. An img without src throws and is skipped.
	 */
	private void setAppImage(Node img, ApplicationInfo app)
	{
		try
		{
			String attributeID = img.getAttributes().getNamedItem("id").getNodeValue();
			
			if (attributeID.toLowerCase(Locale.US).equals("icon"))
			{
				app.setImageURL(img.getAttributes().getNamedItem("src").getNodeValue());
			}
			else if (attributeID.toLowerCase(Locale.US).equals("mainitemimg"))
			{
				app.setImageURL(img.getAttributes().getNamedItem("src").getNodeValue());
			}
			else
			{
				app.addScreenShot(img.getAttributes().getNamedItem("src").getNodeValue());
			}
		}
		catch (Exception e){} // malformed images are just ignored
	}

	/**
	 * Builds a namespace-aware DOM parser and parses the whole source into memory; malformed XML
	 * throws to the caller, and each caller catches it.
	 */
	private Document parseDocument(InputSource source) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		String[] disabledFeatures = {
			"http://xml.org/sax/features/external-general-entities",
			"http://xml.org/sax/features/external-parameter-entities",
			"http://apache.org/xml/features/nonvalidating/load-external-dtd" };
		// Each feature is switched off in its own try, so a parser implementation that rejects one
		// feature name still gets the remaining ones applied.
		for (String feature : disabledFeatures)
		{
			try
			{
				factory.setFeature(feature, false);
			}
			catch (Exception exc) {}
		}
		DocumentBuilder builder = factory.newDocumentBuilder();
		// The resolver answers every entity request with an empty reader, so an external DTD or
		// entity named in the document is read as no content rather than loaded from its system
		// id.
		builder.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException
			{
				return new InputSource(new StringReader(""));
			}
		});
		return builder.parse(source);
	}

	
	/**
	 * Returns null when the input is null or empty or the document fails to parse. It returns an
	 * empty list when there are no Asset nodes, and otherwise one ApplicationInfo for each Asset
	 * whose id attribute is present, in document order.
	 */
	ArrayList<ApplicationInfo> parseAssets(String xmlContent)
	{
		InputStream xmlStream=null;
		ArrayList<ApplicationInfo> ret = null;
		try
		{
			if (xmlContent != null && xmlContent.length() > 0)
			{
				ApplicationInfo app;
				
				XPath xPath =  XPathFactory.newInstance().newXPath();
				String expr = "/odp-api/page/Assets/Asset";
				
				xmlStream = new ByteArrayInputStream(xmlContent.getBytes());
				Document xmlDocument = parseDocument(new InputSource(xmlStream));
				
				// Relative expressions later in the loop reuse this XPath object with the current
				// Asset as context, so "images/img" matches only that asset's children.
				NodeList allChilds = (NodeList)xPath.evaluate(expr, xmlDocument, XPathConstants.NODESET);
				
				ret = new ArrayList<ApplicationInfo>();
				for (int i = 0; i < allChilds.getLength(); i++)
				{
					try
					{
						app = new ApplicationInfo();
						
						Node asset = allChilds.item(i);
						
						// The id attribute is required: when it is missing, getNamedItem returns
						// null, the call throws, and the inner catch drops only this asset.
						app.setUuid(asset.getAttributes().getNamedItem("id").getNodeValue());
						// price, recId, new, sender and type are optional; each is copied only
						// when present.
						Node price = asset.getAttributes().getNamedItem("price");
						if (price != null)
						{
							app.setPrice(price.getNodeValue());
						}
						Node recommendedAssetID = asset.getAttributes().getNamedItem("recId");
						if (recommendedAssetID != null)
						{
							app.setRecommendationID(recommendedAssetID.getNodeValue());
						}						
						Node newRecommendedApp = asset.getAttributes().getNamedItem("new");
						if (newRecommendedApp != null)
						{
							app.setNewRecommendation(newRecommendedApp.getNodeValue());
						}			
						Node recommendedBy = asset.getAttributes().getNamedItem("sender");
						if (recommendedBy != null)
						{
							app.setRecommendedBy(recommendedBy.getNodeValue());
						}		
						Node type = asset.getAttributes().getNamedItem("type");
						if (type != null)
						{
							app.setType(type.getNodeValue());
							
							// A download URL is read only for assets whose type is exactly
							// "alfaodp"; other types keep no app URL from this list. The href
							// comes from the first downloadurl child, and a missing element leaves
							// the URL unset but keeps the asset.
							if ( app.getType().compareTo("alfaodp") == 0 )
							{					
								try
								{
									// expr is overwritten here because the root expression has
									// already been evaluated; the loop relies only on the node
									// list from that first evaluation.
									expr = "downloadurl";
									NodeList downloadURLs = (NodeList)xPath.evaluate(expr, asset, XPathConstants.NODESET);     
									Node downloadURL = downloadURLs.item(0);
									app.setAppURL(downloadURL.getAttributes().getNamedItem("href").getNodeValue());
								}
								catch (Exception exc){}
							}
						}
						
						// parse app images
						try
						{
							expr = "images/img";
							NodeList imgs = (NodeList)xPath.evaluate(expr, asset, XPathConstants.NODESET);     
							for (int j = 0; j < imgs.getLength(); j++)
							{
								Node img = imgs.item(j);
								
								setAppImage(img, app);
							}
						}
						catch (Exception exc) {}
						
						// parse app attributes
						try
						{
							expr = "attributes/attribute";
							NodeList attrs = (NodeList)xPath.evaluate(expr, asset, XPathConstants.NODESET);     
							for (int j = 0; j < attrs.getLength(); j++)
							{
								Node attr = attrs.item(j);
								
								setAppAttribute(attr, app);
							}
						}
						catch (Exception exc) {}
		
						ret.add(app);
					}
					catch (Exception exc)
					{
					}
				}
			}
		}
		catch (Exception exc)
		{
		}
		finally
		{
			if (xmlStream != null)
			{
				try
				{
					xmlStream.close();
				}
				catch(Exception exc){}
			}
		}
			
		return ret;
	}

	/**
	 * Parses the same Asset layout as parseAssets but returns a map keyed by bundle ID. It reads
	 * only id and price among the asset's own attributes and skips the download URL. Null input or
	 * a parse failure gives null.
	 */
	HashMap<String, ApplicationInfo> parseBoughtAssets(String xmlContent)
	{
		InputStream xmlStream=null;
		HashMap<String, ApplicationInfo> ret = null;
		try
		{
			if (xmlContent != null && xmlContent.length() > 0)
			{
				ApplicationInfo app;
				
				XPath xPath =  XPathFactory.newInstance().newXPath();
				String expr = "/odp-api/page/Assets/Asset";
				
				xmlStream = new ByteArrayInputStream(xmlContent.getBytes());
				Document xmlDocument = parseDocument(new InputSource(xmlStream));
				
				NodeList allChilds = (NodeList)xPath.evaluate(expr, xmlDocument, XPathConstants.NODESET);
				
				ret = new HashMap<String, ApplicationInfo>();
				for (int i = 0; i < allChilds.getLength(); i++)
				{
					try
					{
						app = new ApplicationInfo();
						
						Node asset = allChilds.item(i);
						
						app.setUuid(asset.getAttributes().getNamedItem("id").getNodeValue());
						Node price = asset.getAttributes().getNamedItem("price");
						if (price != null)
						{
							app.setPrice(price.getNodeValue());
						}					

						// parse app images
						try
						{
							expr = "images/img";
							NodeList imgs = (NodeList)xPath.evaluate(expr, asset, XPathConstants.NODESET);     
							for (int j = 0; j < imgs.getLength(); j++)
							{
								Node img = imgs.item(j);
								
								setAppImage(img, app);
							}
						}
						catch (Exception exc) {}
						
						// parse app attributes
						try
						{
							expr = "attributes/attribute";
							NodeList attrs = (NodeList)xPath.evaluate(expr, asset, XPathConstants.NODESET);     
							for (int j = 0; j < attrs.getLength(); j++)
							{
								Node attr = attrs.item(j);
								
								setAppAttribute(attr, app);
							}
						}
						catch (Exception exc) {}
		
						// Every asset parsed here is marked DOWNLOADED.
						app.setAppState(ApplicationInfo.APPSTATE.DOWNLOADED);
						// Assets without a bundleid attribute element are left out of the map. Two
						// assets with the same bundle ID keep only the later one, because put
						// replaces the earlier entry.
						if ( app.getBundleID() != null )
						{
							ret.put(app.getBundleID(), app);
						}
					}
					catch (Exception exc)
					{
					}
				}
			}
		}
		catch (Exception exc)
		{
		}
		finally
		{
			if (xmlStream != null)
			{
				try
				{
					xmlStream.close();
				}
				catch(Exception exc){}
			}
		}
			
		return ret;
	}

	/**
	 * Builds one BannerInfo per link node. type, href and the first img child's id and src are
	 * mandatory: when any of them is missing, a null node throws and the banner is dropped. title
	 * and description are optional.
	 */
	ArrayList<BannerInfo> parseBanners(String xmlContent)
	{
		InputStream xmlStream=null;
		ArrayList<BannerInfo> ret = null;
		try
		{
			if (xmlContent != null && xmlContent.length() > 0)
			{
				BannerInfo bannerInfo;
				
				XPath xPath =  XPathFactory.newInstance().newXPath();
				String expr = "/odp-api/page/links/link";
				
				xmlStream = new ByteArrayInputStream(xmlContent.getBytes());
				Document xmlDocument = parseDocument(new InputSource(xmlStream));
				
				NodeList allChilds = (NodeList)xPath.evaluate(expr, xmlDocument, XPathConstants.NODESET);
				
				ret = new ArrayList<BannerInfo>();
				for (int i = 0; i < allChilds.getLength(); i++)
				{
					try
					{
						bannerInfo = new BannerInfo();
						
						Node banner = allChilds.item(i);
						
						Node type = banner.getAttributes().getNamedItem("type");
						bannerInfo.setType(type.getNodeValue());
						Node href = banner.getAttributes().getNamedItem("href");
						bannerInfo.setHref(href.getNodeValue());
						
						//get image details
						{
							// The image block has no try of its own, so an exception here reaches
							// the per-banner catch and skips the banner instead of adding it
							// without an image.
							expr = "img";
							NodeList images = (NodeList)xPath.evaluate(expr, banner, XPathConstants.NODESET);     
							Node firstImage = images.item(0);
							Node id = firstImage.getAttributes().getNamedItem("id");
							bannerInfo.setImageID(id.getNodeValue());
							Node src = firstImage.getAttributes().getNamedItem("src");
							bannerInfo.setImageURL(src.getNodeValue());
						}
						
						// set title and description
						try
						{
							expr = "title";
							NodeList titles = (NodeList)xPath.evaluate(expr, banner, XPathConstants.NODESET);     
							Node title = titles.item(0);
							bannerInfo.setTitle(title.getTextContent());
						}
						catch (Exception exc)
						{}// just ignore, titles are not mandatory

						try
						{
							expr = "description";
							NodeList descriptions = (NodeList)xPath.evaluate(expr, banner, XPathConstants.NODESET);     
							Node description = descriptions.item(0);
							bannerInfo.setDescription(description.getTextContent());
						}
						catch (Exception exc)
						{}// just ignore, descriptions are not mandatory

						ret.add(bannerInfo);
					}
					catch (Exception exc)
					{
					}
				}
			}
		}
		catch (Exception exc)
		{
		}
		finally
		{
			if (xmlStream != null)
			{
				try
				{
					xmlStream.close();
				}
				catch(Exception exc){}
			}
		}
			
		return ret;
	}

	/**
	 * Reads only the first Asset node. When there is none, item(0) returns null, the next
	 * dereference throws, and the outer catch sets the result to null.
	 */
	ApplicationInfo parseAssetDetails(String xmlContent)
	{
		InputStream xmlStream=null;
		ApplicationInfo app = null;
		try
		{
			if (xmlContent != null && xmlContent.length() > 0)
			{
				XPath xPath =  XPathFactory.newInstance().newXPath();
				String expr = "/odp-api/page/Assets/Asset";
				
				xmlStream = new ByteArrayInputStream(xmlContent.getBytes());
				Document xmlDocument = parseDocument(new InputSource(xmlStream));
				
				NodeList allChilds = (NodeList)xPath.evaluate(expr, xmlDocument, XPathConstants.NODESET);
						
				Node asset = allChilds.item(0);

				app = new ApplicationInfo();
				app.setUuid(asset.getAttributes().getNamedItem("id").getNodeValue());
				// Here price is required: a missing price attribute throws, and the outer catch
				// ends parsing and returns null rather than an app with only its uuid set.
				app.setPrice(asset.getAttributes().getNamedItem("price").getNodeValue());
				
				// parse app images
				try
				{
					expr = "images/img";
					NodeList imgs = (NodeList)xPath.evaluate(expr, asset, XPathConstants.NODESET);     
					for (int j = 0; j < imgs.getLength(); j++)
					{
						Node img = imgs.item(j);
						
						setAppImage(img, app);
					}
				}
				catch (Exception exc) {}
				
				// parse app attributes
				try
				{
					expr = "attributes/attribute";
					NodeList attrs = (NodeList)xPath.evaluate(expr, asset, XPathConstants.NODESET);     
					for (int j = 0; j < attrs.getLength(); j++)
					{
						Node attr = attrs.item(j);
						
						setAppAttribute(attr, app);
					}
				}
				catch (Exception exc) {}

				// parse download URL
				try
				{
					expr = "downloadurl";
					NodeList downloadURLs = (NodeList)xPath.evaluate(expr, asset, XPathConstants.NODESET);     
					Node downloadURL = downloadURLs.item(0);
					app.setAppURL(downloadURL.getAttributes().getNamedItem("href").getNodeValue());
				}
				catch (Exception exc){}
				
			}
		}
		catch (Exception exc)
		{
			// Any failure of the required steps discards the partly filled object, so callers see
			// either a full parse of id and price or null.
			app = null;
		}
		finally
		{
			if (xmlStream != null)
			{
				try
				{
					xmlStream.close();
				}
				catch(Exception exc){}
			}
		}
		// An app left without a uuid is no result either: callers get null rather than an
		// object without an identity.
		if ( app != null && app.getUuid() == null )
		{
			app = null;
		}
		return app;
	}

	/**
	 * Returns null for null or empty input or a parse failure; otherwise it returns a list of the
	 * Category nodes that have an id attribute.
	 */
	ArrayList<CategoryInfo> parseCategories(String xmlContent)
	{
		InputStream xmlStream=null;
		ArrayList<CategoryInfo> ret = null;
		try
		{
			if (xmlContent != null && xmlContent.length() > 0)
			{
				CategoryInfo cat;
				
				XPath xPath =  XPathFactory.newInstance().newXPath();
				String expr = "/odp-api/page/Categories/Category";
				
				xmlStream = new ByteArrayInputStream(xmlContent.getBytes());
				Document xmlDocument = parseDocument(new InputSource(xmlStream));
				
				NodeList allChilds = (NodeList)xPath.evaluate(expr, xmlDocument, XPathConstants.NODESET);
				
				ret = new ArrayList<CategoryInfo>();
				for (int i = 0; i < allChilds.getLength(); i++)
				{
					try
					{
						cat = new CategoryInfo();
						
						Node category = allChilds.item(i);
						
						Node id = category.getAttributes().getNamedItem("id");
						cat.setID(id.getNodeValue());
						// getTextContent joins the text of all descendant nodes, so child elements
						// inside a Category become part of the name, and surrounding whitespace is
						// kept.
						cat.setName(category.getTextContent());

						ret.add(cat);
					}
					catch (Exception exc)
					{
					}
				}
			}
		}
		catch (Exception exc)
		{
		}
		finally
		{
			if (xmlStream != null)
			{
				try
				{
					xmlStream.close();
				}
				catch(Exception exc){}
			}
		}
			
		return ret;
	}
		
	/**
	 * Returns the text of the first odpserialno node, untrimmed, or null when the element is
	 * absent or the document cannot be parsed.
	 */
	String parseODPSerial(String xmlContent)
	{
		InputStream xmlStream=null;
		String odpSerial=null;
		try
		{
			if (xmlContent != null && xmlContent.length() > 0)
			{
				XPath xPath =  XPathFactory.newInstance().newXPath();
				String expr = "/odp-api/page/odpserialno";
				
				xmlStream = new ByteArrayInputStream(xmlContent.getBytes());
				Document xmlDocument = parseDocument(new InputSource(xmlStream));
			
				// odp serial is optional, just pick it up if it's there
				
				Node serialNode = (Node) xPath.evaluate(expr, xmlDocument, XPathConstants.NODE);     
				if ( serialNode != null )
				{
					odpSerial = serialNode.getTextContent();
				}
			}
		}
		catch (Exception exc)
		{
		}
		finally
		{
			if (xmlStream != null)
			{
				try
				{
					xmlStream.close();
				}
				catch(Exception exc){}
			}
		}
			
		return odpSerial;
	}

	/**
	 * The returned map is created up front, so it is never null: null input, text that is not a
	 * JSON array, or elements that fail to convert leave it empty or partly filled.
	 */
	HashMap<String, LocalApp> parseLocalAppsLog(String jsonStr)
	{
		HashMap<String, LocalApp> ret = new HashMap<String, LocalApp>();
		if (jsonStr != null)
		{
			try
			{
				JSONArray arr = new JSONArray(jsonStr);
				for (int i = 0; i < arr.length(); i++)
				{
					try
					{
						JSONObject obj = arr.getJSONObject(i);
						LocalApp lApp = new LocalApp(obj);
						try
						{
							// Entries are keyed by the LocalApp's bundle ID; a duplicate ID in the
							// array keeps the later entry.
							ret.put(lApp.getBundleID(), lApp);
						}
						catch (Exception exc) {}
					}
					catch (Exception exc)
					{}
				}
			}
			catch (Exception exc)
			{}
		}
		return ret;
	}

	/**
	 * Writes only the map values as a JSON array; keys are not stored, so parseLocalAppsLog
	 * rebuilds them from each LocalApp's bundle ID. Array order follows HashMap iteration and is
	 * unspecified. A null map gives "[]".
	 */
	String unParseLocalAppsLog(HashMap<String, LocalApp> apps)
	{
		JSONArray arr = new JSONArray();
		if (apps != null)
		{
			for (Map.Entry<String, LocalApp> pair : apps.entrySet())
			{
				try
				{
					// A value whose conversion throws, including a null value, is left out, and
					// the rest are still written.
					JSONObject obj = pair.getValue().toJSONObject();
					arr.put(obj);
				}
				catch (Exception  exc){}
			}
		}
		return arr.toString();
	}

	/**
	 * Returns "success" unless the first success element under result reads exactly "false", in
	 * which case it returns the first message text. When that message or the success element is
	 * missing, or the input is empty or unparsable, it returns null.
	 */
	String parseTAFSendResponse(String xmlContent)
	{
		InputStream xmlStream=null;
		
		String errResult=null;
		try
		{
			if (xmlContent != null && xmlContent.length() > 0)
			{
				XPath xPath =  XPathFactory.newInstance().newXPath();
				String expr = "/odp-api/page/result";
				
				xmlStream = new ByteArrayInputStream(xmlContent.getBytes());
				Document xmlDocument = parseDocument(new InputSource(xmlStream));
			
				Node result = ((NodeList) xPath.evaluate(expr, xmlDocument, XPathConstants.NODESET)).item(0);
				
				// returns the message on failure, "success" otherwise; errCode is ignored
				try
				{
					expr = "success";
					Node status = ((NodeList) xPath.evaluate(expr, result, XPathConstants.NODESET)).item(0);
					// compareTo is case-sensitive and the text is not trimmed, so "False" or "
					// false " counts as success.
					if ( status.getTextContent().compareTo("false") == 0 )
					{
						expr = "message";
						Node message = ((NodeList) xPath.evaluate(expr, result, XPathConstants.NODESET)).item(0);
						errResult = message.getTextContent();
					}
					else
					{
						errResult = "success";
					}
				}
				catch (Exception exc) {}
			}
		}
		catch (Exception exc)
		{
		}
		finally
		{
			if (xmlStream != null)
			{
				try
				{
					xmlStream.close();
				}
				catch(Exception exc){}
			}
		}
			
		return errResult;
	}

	/**
	 * Starts from "0", so empty input, a parse failure or a missing element returns "0". The
	 * trimmed text is returned without checking that it is a number.
	 */
	String parseTAFUnreadCntResponse(String xmlContent)
	{
		InputStream xmlStream=null;
		
		String unreadCount="0";
		try
		{
			if (xmlContent != null && xmlContent.length() > 0)
			{
				XPath xPath =  XPathFactory.newInstance().newXPath();
				String expr = "/odp-api/page/unreadMessageCount";
				
				xmlStream = new ByteArrayInputStream(xmlContent.getBytes());
				Document xmlDocument = parseDocument(new InputSource(xmlStream));
			
				Node count = ((NodeList) xPath.evaluate(expr, xmlDocument, XPathConstants.NODESET)).item(0);
				
				try
				{
					unreadCount = count.getTextContent().trim();
				}
				catch (Exception exc) {}
			}
		}
		catch (Exception exc)
		{
		}
		finally
		{
			if (xmlStream != null)
			{
				try
				{
					xmlStream.close();
				}
				catch(Exception exc){}
			}
		}
		
		return unreadCount;
	}

	/**
	 * Returns the trimmed msisdn text from the first occurrence of "961" onward, e.g. "ab961cd"
	 * gives "961cd".
	 */
	String parseODPOTPResponse(String xmlContent)
	{
		InputStream xmlStream=null;
		
		String number=null;
		try
		{
			if (xmlContent != null && xmlContent.length() > 0)
			{
				XPath xPath =  XPathFactory.newInstance().newXPath();
				String expr = "/odp-api/page/msisdn";
				
				xmlStream = new ByteArrayInputStream(xmlContent.getBytes());
				Document xmlDocument = parseDocument(new InputSource(xmlStream));
			
				Node msisdn = ((NodeList) xPath.evaluate(expr, xmlDocument, XPathConstants.NODESET)).item(0);
				
				try
				{
					String contentText = msisdn.getTextContent().trim();
					// When "961" does not occur, indexOf returns -1 and substring(-1) throws
					// StringIndexOutOfBoundsException; the catch below leaves number null.
					int startIdx=contentText.indexOf("961");
					number = contentText.substring(startIdx);
				}
				catch (Exception exc) {}
			}
		}
		catch (Exception exc)
		{
		}
		finally
		{
			if (xmlStream != null)
			{
				try
				{
					xmlStream.close();
				}
				catch(Exception exc){}
			}
		}
			
		return number;
	}

	/**
	 * Returns the first token element's trimmed text, or null when the element is missing or the
	 * document fails to parse.
	 */
	String parseGetTokenResponse(String xmlContent)
	{
		InputStream xmlStream=null;
		
		String result=null;
		try
		{
			if (xmlContent != null && xmlContent.length() > 0)
			{
				XPath xPath =  XPathFactory.newInstance().newXPath();
				String expr = "/odp-api/page/token";
				
				xmlStream = new ByteArrayInputStream(xmlContent.getBytes());
				Document xmlDocument = parseDocument(new InputSource(xmlStream));
			
				Node tokenNode = ((NodeList) xPath.evaluate(expr, xmlDocument, XPathConstants.NODESET)).item(0);
				
				try
				{
					result = tokenNode.getTextContent().trim();
				}
				catch (Exception exc) {}
			}
		}
		catch (Exception exc)
		{
		}
		finally
		{
			if (xmlStream != null)
			{
				try
				{
					xmlStream.close();
				}
				catch(Exception exc){}
			}
		}
			
		return result;
	}

	/**
	 * Evaluating with NODE returns the first matching message or null; a null node makes
	 * getTextContent throw, and the catch leaves the result null.
	 */
	String parseDownloadErrorMessage(String xmlContent)
	{
		InputStream xmlStream=null;
		
		String result=null;
		try
		{
			if (xmlContent != null && xmlContent.length() > 0)
			{
				XPath xPath =  XPathFactory.newInstance().newXPath();
				String expr = "/odp-api/page/result/message";
				
				xmlStream = new ByteArrayInputStream(xmlContent.getBytes());
				Document xmlDocument = parseDocument(new InputSource(xmlStream));
			
				Node errorMessage = (Node) xPath.evaluate(expr, xmlDocument, XPathConstants.NODE);
				
				try
				{
					result = errorMessage.getTextContent();
					// DOM may return null text content for some node types, so trim is guarded to
					// avoid turning that into a caught exception.
					if ( result != null )
					{
						result = result.trim();
					}
				}
				catch (Exception exc) {}
			}
		}
		catch (Exception exc)
		{
		}
		finally
		{
			if (xmlStream != null)
			{
				try
				{
					xmlStream.close();
				}
				catch(Exception exc){}
			}
		}
			
		return result;
	}
}
