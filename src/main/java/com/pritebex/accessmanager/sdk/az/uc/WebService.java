/*
 * Posts a user name and password as a form to the ESB URL taken from the AM configuration. It
 * reads the first infoCode and infoMessage elements of the XML reply into a map keyed by those tag
 * names. A non-200 status or a missing tag simply leaves keys out. An IO, parser-setup or parse
 * error is logged, not thrown, so callers get an empty or partial map instead of an exception.
 */
package com.pritebex.accessmanager.sdk.az.uc;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.pritebex.accessmanager.sdk.az.impl.AMConfiguration;

/**
 * ESB 用户检查：返回 infoCode 与 infoMessage
 */
public class WebService {
	public static Logger logger = Logger.getLogger(WebService.class);

	public Map<String, String> getXmlResult(String userName, String password) {
		Map<String, String> result = new HashMap<String, String>();
		String esbUrl = AMConfiguration.configuration
				.getAMserverConfiguration().getEsbUrl();
		PostMethod postMethod = new PostMethod(esbUrl);
		postMethod.addParameter("userName", userName);
		postMethod.addParameter("password", password);
		try {
			new HttpClient().executeMethod(postMethod);
			logger.debug("esb response status[" + postMethod.getStatusCode() + "]");
			if (postMethod.getStatusCode() == HttpStatus.SC_OK) {
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				// Entity declarations in the reply are neither fetched nor expanded, so only the
				// literal element text ends up in the map.
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbFactory.setExpandEntityReferences(false);
				Document doc = dbFactory.newDocumentBuilder().parse(
						postMethod.getResponseBodyAsStream());
				for (String tag : new String[] { "infoCode", "infoMessage" }) {
					NodeList nodes = doc.getElementsByTagName(tag);
					// Only the first element of each tag counts; getTextContent joins all text
					// beneath it, so an empty infoCode element gives an empty string, not a
					// missing key.
					if (nodes.getLength() > 0) {
						result.put(tag, nodes.item(0).getTextContent());
					}
				}
			}
		} catch (IOException | ParserConfigurationException | SAXException e) {
			logger.error("esb user check failed [" + esbUrl + "]: " + e.getMessage());
		} finally {
			// Runs after success, a caught error or any other exception, so the connection is
			// given back in every case.
			postMethod.releaseConnection();
		}
		return result;
	}
}
