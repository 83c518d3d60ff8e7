/*
 * Models a certificate exchange message that can be written out as request or response XML, or
 * filled from an incoming XML document. The request id and the origination timestamp are created
 * the first time they are needed while empty, then stored, so later serializations reuse the same
 * values. Parsing adds one CertificateEntry per TrustRequest or TrustResponse element to the
 * partner list and never clears it. Certificate bytes arriving separately are attached afterwards
 * through applyContent, which matches them to those entries by content id.
 */
package GarviTia;

import java.util.Vector;

class CertificateExchangeMessage {

	
	/**
	 * Set from the root element's requestId attribute during parse, by setRequestId, or by
	 * generation inside getRequestId.
	 */
	private CipherSpec requestId = new CipherSpec();
	private CipherSpec tradingPartnerName = new CipherSpec();
	private CipherSpec messageOriginated = new CipherSpec();
	/**
	 * Holds CertificateEntry objects. They are written in list order, and getPartners returns this
	 * same Vector rather than a copy of it.
	 */
	private Vector partners = new Vector();
	/**
	 * Passed to each entry's toTrustRequestXml or toTrustResponseXml call.
	 */
	private boolean enabled = true;
	
	
	public String getRequestId()
	{
		// An empty id is replaced by a generated one and stored, so a request and any later call
		// share the same id.
		if (requestId.length() == 0)
			requestId.setValue(generateRequestId());
		return requestId.getValue();
	}
	
	
	public Vector getPartners()
	{
		return partners;
	}


	public boolean isEnabled()
	{
		return enabled;
	}
	
	
	public void setRequestId(String value)
	{
		requestId.setValue(value);
	}

	
	
	public void setTradingPartnerName(String value)
	{
		tradingPartnerName.setValue(value);
	}
	
	
	public void setEnabled(boolean pEnabled)
	{
		enabled = pEnabled;
	}
	
	
	public String toRequestXml() throws AmqpException
	{
		StringBuffer buffer = new StringBuffer();
		// The request carries standalone="yes" and ends without a trailing CRLF, while the
		// response has neither of those.
		buffer.append("<?xml version=\"1.0\" standalone=\"yes\"?>\r\n");
		buffer.append("<EDIINTCertificateExchangeRequest\r\n");
		buffer.append("   xmlns=\"urn:ietf:params:xml:ns:ediintcertificateexchange\"\r\n");
		buffer.append("   xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"\r\n");
		buffer.append("   xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\r\n");
		buffer.append("   requestId=\""+getRequestId()+"\">\r\n");
		
		buffer.append("  <TradingPartnerInfo>\r\n");
		buffer.append("    <Name qualifier=\"AS2\">"+tradingPartnerName.getValue()+"</Name>\r\n");
		buffer.append("    <MessageOriginated>\r\n");
		buffer.append("      "+getMessageOriginated()+"\r\n");
		buffer.append("    </MessageOriginated>\r\n");
		buffer.append("  </TradingPartnerInfo>\r\n");
		
		// Each partner adds its own TrustRequest fragment inside the root element.
		for (int i=0; i<partners.size(); i++)
			buffer.append(((CertificateEntry)partners.get(i)).toTrustRequestXml(enabled));
		
		buffer.append("</EDIINTCertificateExchangeRequest>");
		
		return buffer.toString();
	}
	
	
	public String toResponseXml() throws AmqpException
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version=\"1.0\"?>\r\n");
		buffer.append("<EDIINTCertificateExchangeResponse\r\n");
		buffer.append("   xmlns=\"urn:ietf:params:xml:ns:ediintcertificateexchange\"\r\n");
		buffer.append("   xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"\r\n");
		buffer.append("   xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\r\n");
		buffer.append("   requestId=\""+getRequestId()+"\">\r\n");
		
		buffer.append("  <TradingPartnerInfo>\r\n");
		buffer.append("    <Name qualifier=\"AS2\">"+tradingPartnerName.getValue()+"</Name>\r\n");
		buffer.append("    <MessageOriginated>\r\n");
		buffer.append("      "+getMessageOriginated()+"\r\n");
		buffer.append("    </MessageOriginated>\r\n");
		buffer.append("  </TradingPartnerInfo>\r\n");
		
		for (int i=0; i<partners.size(); i++)
			buffer.append(((CertificateEntry)partners.get(i)).toTrustResponseXml(enabled));
		
		buffer.append("</EDIINTCertificateExchangeResponse>\r\n");
		
		return buffer.toString();
	}
	
	
	/**
	 * Returns 1 when the root is a request, 2 when it is a response and 0 otherwise. The request
	 * root is tested first. Lenient loading lets imperfect XML still be read.
	 */
	public int parse(String pXml)
	{
		XmlReader reader = new XmlReader(null, new Object());
		reader.setLenient(true);
		reader.load(pXml);
		
		if (reader.hasElement("/EDIINTCertificateExchangeRequest"))
		{
			readRequest(reader);
			return 1;
		}
		else
		if (reader.hasElement("/EDIINTCertificateExchangeResponse"))
		{
			readResponse(reader);
			return 2;
		}
		
		return 0;
	}
	
	
	public void applyContent(String pContentId, byte[] pValue, String pContentType) throws AmqpException
	{
		// Strips one leading '<' and one trailing '>', as a MIME Content-ID header carries them,
		// so "<abc>" becomes "abc". The id is then compared case-insensitively and only the first
		// matching entry receives the content. If no entry matches, error 508 is thrown.
		if (pContentId.startsWith("<"))
			pContentId = pContentId.substring(1);
		if (pContentId.endsWith(">"))
			pContentId = pContentId.substring(0, pContentId.length()-1);
				
		for (int i=0; i<partners.size(); i++)
		{
			CertificateEntry entry = (CertificateEntry)partners.get(i);
			if (pContentId.equalsIgnoreCase(entry.getContentId()))
			{
				entry.setContent(pValue, pContentType);
				return;
			}
		}
		throw new AmqpException(508, "CEM Error: The certificate's ContentId cannot be found in the CEM XML. ContentId="+pContentId);
	}

	
	
	private void readRequest(XmlReader pReader)
	{
		// Reads the id, name and timestamp straight into the CipherSpec fields. Text that is
		// present there overrides any later lazy generation.
		pReader.readAttribute("/EDIINTCertificateExchangeRequest", "requestId", requestId);
		pReader.readText("/EDIINTCertificateExchangeRequest/TradingPartnerInfo/Name", tradingPartnerName);
		pReader.readText("/EDIINTCertificateExchangeRequest/TradingPartnerInfo/MessageOriginated", messageOriginated);
		String path = "/EDIINTCertificateExchangeRequest";
		if (pReader.hasElement(path))
		{
			pReader.select(path);
			int count = pReader.getChildCount();
			// Only direct children of the root are scanned. Each TrustRequest's raw XML slice is
			// handed to a new entry's parser.
			for (int i=0; i<count; i++)
			{
				XmlElement element = (XmlElement) pReader.getChildren().get(i);
				if (element.getName().equalsIgnoreCase("TrustRequest"))
				{
					String value = pReader.getXml(element.start, element.end);
					partners.add(new CertificateEntry(false));
					((CertificateEntry)partners.get(partners.size()-1)).parseTrustRequest(value);
				}
			}
		}
	}
	
	
	
	private void readResponse(XmlReader pReader)
	{
		pReader.readAttribute("/EDIINTCertificateExchangeResponse", "requestId", requestId);
		pReader.readText("/EDIINTCertificateExchangeResponse/TradingPartnerInfo/Name", tradingPartnerName);
		pReader.readText("/EDIINTCertificateExchangeResponse/TradingPartnerInfo/MessageOriginated", messageOriginated);
		
		String path = "/EDIINTCertificateExchangeResponse";
		if (pReader.hasElement(path))
		{
			pReader.select(path);
			int count = pReader.getChildCount();
			// Mirrors readRequest, but reads TrustResponse children of the response root.
			for (int i=0; i<count; i++)
			{
				XmlElement element = (XmlElement) pReader.getChildren().get(i);
				if (element.getName().equalsIgnoreCase("TrustResponse"))
				{
					String value = pReader.getXml(element.start, element.end);
					partners.add(new CertificateEntry(false));
					((CertificateEntry)partners.get(partners.size()-1)).parseTrustResponse(value);
				}
			}		
		}
	}
	
	
	
	private String getMessageOriginated()
	{
		// When no timestamp is stored, the current time is formatted as yyyy-MM-dd'T'HH:mm:ss with
		// the zone offset appended, then kept for reuse.
		if (messageOriginated.length() == 0)
		{
			TimeStamper tstamper = new TimeStamper();
	
			String s = tstamper.format("yyyy-MM-dd'T'HH:mm:ss");
			s += tstamper.getZoneOffset();
			
			messageOriginated.setValue(s);
			return messageOriginated.getValue();
		}
		else
			return messageOriginated.getValue();
	}
	
	
	public static String generateRequestId()
	{
		return IdGenerator.newId();
	}

}
