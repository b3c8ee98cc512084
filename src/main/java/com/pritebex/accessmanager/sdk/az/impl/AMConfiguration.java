/*
 * Loads the server settings once, in the static initializer, from an XML resource on the classpath
 * into the nested bean, which the shared `configuration` instance then holds. Every value stays a
 * string, so consumers such as UserServiceMgr parse numbers themselves. Each setting is the first
 * text child of the first matching tag inside the first AMServerConfigation element. Parser, SAX
 * and I/O errors are logged and swallowed, so the bean keeps the fields set before the error and
 * the rest stay null.
 */
package com.pritebex.accessmanager.sdk.az.impl;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AMConfiguration {
	/**
	 * Holder for the raw setting text; timeouts and connection limits are numeric only once a
	 * consumer parses them.
	 */
	public static class AMserverConfiguration {
		private String protocol;
		private String host;
		private String port;
		private String domain_name;
		private String sso_cookie_name;
		private String basic_url;
		private String auth_type;
		private String user_attribute;
		private String DefaultMaxConnectionsPerHost;
		private String MaxTotalConnections;
		private String SoTimeout;
		private String ConnectionTimeout;
		private String esb_url;

		/**
		 * Joins settings as key=value pairs separated by semicolons, e.g. host=h;port=p;...;
		 * protocol, user_attribute and esb_url are not included.
		 */
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("host=").append(this.host);
			sb.append(";port=").append(this.port);
			sb.append(";domain_name=").append(this.domain_name);
			sb.append(";sso_cookie_name=").append(this.sso_cookie_name);
			sb.append(";basic_url=").append(this.basic_url);

			sb.append(";auth_type=").append(this.auth_type);
			sb.append(";DefaultMaxConnectionsPerHost=")
					.append(this.DefaultMaxConnectionsPerHost);
			sb.append(";MaxTotalConnections=").append(this.MaxTotalConnections);
			sb.append(";SoTimeout=").append(this.SoTimeout);
			sb.append(";ConnectionTimeout=").append(this.ConnectionTimeout);
			return sb.toString();
		}

		public String getProtocol() {
			return this.protocol;
		}

		public void setProtocol(String protocol) {
			this.protocol = protocol;
		}

		public String getHost() {
			return this.host;
		}

		public void setHost(String host) {
			this.host = host;
		}

		public String getPort() {
			return this.port;
		}

		public void setPort(String port) {
			this.port = port;
		}

		public String getDomainName() {
			return this.domain_name;
		}

		public void setDomainName(String domain_name) {
			this.domain_name = domain_name;
		}

		public String getSsoCookieName() {
			return this.sso_cookie_name;
		}

		public void setSsoCookieName(String sso_cookie_name) {
			this.sso_cookie_name = sso_cookie_name;
		}

		public String getBasicUrl() {
			return this.basic_url;
		}

		public void setBasicUrl(String basic_url) {
			this.basic_url = basic_url;
		}

		public String getAuthType() {
			return this.auth_type;
		}

		public void setAuthType(String auth_type) {
			this.auth_type = auth_type;
		}

		public String getUserAttribute() {
			return this.user_attribute;
		}

		public void setUserAttribute(String user_attribute) {
			this.user_attribute = user_attribute;
		}

		public String getDefaultMaxConnectionsPerHost() {
			return this.DefaultMaxConnectionsPerHost;
		}

		public void setDefaultMaxConnectionsPerHost(
				String DefaultMaxConnectionsPerHost) {
			this.DefaultMaxConnectionsPerHost = DefaultMaxConnectionsPerHost;
		}

		public String getMaxTotalConnections() {
			return this.MaxTotalConnections;
		}

		public void setMaxTotalConnections(String MaxTotalConnections) {
			this.MaxTotalConnections = MaxTotalConnections;
		}

		public String getSoTimeout() {
			return this.SoTimeout;
		}

		public void setSoTimeout(String SoTimeout) {
			this.SoTimeout = SoTimeout;
		}

		public String getConnectionTimeout() {
			return this.ConnectionTimeout;
		}

		public void setConnectionTimeout(String ConnectionTimeout) {
			this.ConnectionTimeout = ConnectionTimeout;
		}

		public String getEsbUrl() {
			return this.esb_url;
		}

		public void setEsbUrl(String esb_url) {
			this.esb_url = esb_url;
		}
	}

	public static Logger logger = Logger.getLogger(AMConfiguration.class);
	/**
	 * Assigned before parsing begins, so it is non-null once initialisation finishes, even after a
	 * caught parse error.
	 */
	public static AMConfiguration configuration;
	private AMserverConfiguration AMserverConfiguration;

	static {
		logger.debug("AMConfiguration init begin");

		// If the resource is absent the stream is null, and parse rejects it with
		// IllegalArgumentException, which none of the catches below handle.
		InputStream inputStream = AMConfiguration.class.getClassLoader()
				.getResourceAsStream("bbcloudamconf.xml");

		configuration = new AMConfiguration();

		AMserverConfiguration serverConfiguration = new AMserverConfiguration();

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		try {
			// Turns off external general and parameter entities and entity-reference expansion
			// before the builder is made; an unsupported feature throws
			// ParserConfigurationException, which skips all parsing.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(inputStream);
			inputStream.close();
			// Normalising merges adjacent text nodes, so getTagValue's first child holds the whole
			// value rather than a fragment.
			doc.getDocumentElement().normalize();
			// The element name must match the XML exactly; if it is absent, item(0) is null and
			// the next getTagValue call throws NullPointerException.
			Element AMserver = (Element) doc
					.getElementsByTagName("AMServerConfigation").item(0);
			serverConfiguration.setProtocol(getTagValue("Protocol", AMserver));
			serverConfiguration.setHost(getTagValue("Host", AMserver));
			serverConfiguration.setPort(getTagValue("Port", AMserver));
			serverConfiguration.setBasicUrl(getTagValue("BasicUrl", AMserver));
			serverConfiguration.setAuthType(getTagValue("AuthType", AMserver));
			serverConfiguration.setUserAttribute(getTagValue("UserAttribute",
					AMserver));
			serverConfiguration
					.setDefaultMaxConnectionsPerHost(getTagValue(
							"DefaultMaxConnectionsPerHost", AMserver));
			serverConfiguration.setMaxTotalConnections(getTagValue(
					"MaxTotalConnections", AMserver));
			serverConfiguration
					.setSoTimeout(getTagValue("SoTimeout", AMserver));
			serverConfiguration.setConnectionTimeout(getTagValue(
					"ConnectionTimeout", AMserver));
			serverConfiguration.setEsbUrl(getTagValue("EsbUrl", AMserver));
		} catch (ParserConfigurationException e) {
			logger.error("\u95b0\u5d87\u7586\u93c2\u56e6\u6b22\u7459\uff46\u703d\u95bf\u6b12\ue1e4\u951b\ufffd"
					+ e.getMessage());
			e.printStackTrace();
		} catch (SAXException e) {
			logger.error("\u95b0\u5d87\u7586\u93c2\u56e6\u6b22\u7459\uff46\u703d\u95bf\u6b12\ue1e4\u951b\ufffd"
					+ e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			logger.error("\u95b0\u5d87\u7586\u93c2\u56e6\u6b22\u7459\uff46\u703d\u95bf\u6b12\ue1e4\u951b\ufffd"
					+ e.getMessage());
			e.printStackTrace();
		}

		// Runs whether or not parsing succeeded, so getAMserverConfiguration returns a bean after
		// initialisation.
		configuration.setAMserverConfiguration(serverConfiguration);

		logger.debug(configuration);

		logger.debug("AMConfiguration init end");
	}

	/**
	 * Returns the first child node's value of the first tag under element; the tag must exist and
	 * have content, or NullPointerException follows. The text is not trimmed: <Port> 8080 </Port>
	 * yields " 8080 ", which later fails Integer.parseInt.
	 */
	private static String getTagValue(String tag, Element element) {
		NodeList nlList = element.getElementsByTagName(tag).item(0)
				.getChildNodes();
		Node nValue = nlList.item(0);
		return nValue.getNodeValue();
	}

	public AMserverConfiguration getAMserverConfiguration() {
		return AMserverConfiguration;
	}

	public void setAMserverConfiguration(
			AMserverConfiguration AMserverConfiguration) {
		this.AMserverConfiguration = AMserverConfiguration;
	}

	/**
	 * Requires a bean to be set; the result ends with one semicolon.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(AMserverConfiguration.toString()).append(";");
		return sb.toString();
	}
}
