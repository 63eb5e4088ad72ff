/*
 * Holds the XFA packets of a PDF form and writes the form's XFA data set back out as a compressed,
 * encrypted PDF stream object. The constructor splits the XFA entry into named packets, either
 * from an array of name/stream pairs or from the top-level elements of one XML stream. To write, a
 * header packet, a body packet and a footer packet are concatenated and parsed as one XML
 * document. The existing datasets packet is then updated from the dirty fields, or, when it is
 * absent, a new datasets element is built from the template's named fields and subforms.
 * makeXfaNames reuses the same assembly to list data paths and the tag names that occur once, and
 * every assembly step resets renameHeaderFooter to record which header/footer pair was used.
 */
package com.cylevex.reader.cpdf;

import android.util.Pair;

import com.cylevex.reader.cpdf.ParseObject.ParseIndirect;
import com.cylevex.reader.cpdf.ParseObject.ParseInteger;
import com.cylevex.reader.cpdf.ParseObject.ParseName;
import com.cylevex.reader.cpdf.ParseObject.ParseStream;
import com.cylevex.reader.cpdf.ParseObject.ParseString;
import com.cylevex.reader.pdf.MemStream;
import com.cylevex.reader.pdf.PDFArray;
import com.cylevex.reader.pdf.PDFDict;
import com.cylevex.reader.pdf.PDFRef;
import com.cylevex.reader.pdf.PDFStream;
import com.cylevex.reader.pdf.PDFString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XfaForm
{
	/**
	 * One XFA packet: its name, its stream, and the indirect reference the stream was read from.
	 * streamRef stays null for packets cut out of a single XFA stream, so getPacketRef returns
	 * null for them.
	 */
	private static class XfaPacket
	{
		ParseString name;
		ParseStream stream;
		ParseIndirect streamRef;

		XfaPacket(ParseString packetName,ParseStream packetStream,ParseIndirect packetRef)
		{
			name = packetName;
			stream = packetStream;
			streamRef = packetRef;
		}

		XfaPacket()
		{
		}

	}

	private PdfForm pdfForm;

	/**
	 * Packets keyed by name in the order they were read; a repeated name replaces the earlier
	 * packet's value but keeps its first position. The writers look up fixed keys such as
	 * "datasets", "template", "preamble", "postamble", "xdp:xdp" and "</xdp:xdp>".
	 */
	private Map<String, XfaPacket> packets;

	/**
	 * True only when the last header/footer lookup found both preamble and postamble.
	 * rewriteDataset, createDataset and assembleDatasetDocument each set it false before any
	 * exception can be thrown, so it reflects the most recent call even when that call failed.
	 */
	private boolean renameHeaderFooter;

	/**
	 * Accepts either an array of alternating packet names and stream references or a single XFA
	 * stream; any other object leaves the packet map empty.
	 */
	public XfaForm( PdfForm form, Object xfaObj )
	{
		pdfForm = form;

		packets = new LinkedHashMap<String, XfaPacket>();

		if ( xfaObj instanceof PDFArray )
		{
			PDFArray xfaArray = (PDFArray) xfaObj;
			for ( int i = 0; i < xfaArray.getLength(); i++ )
			{
				// Entries are read as pairs: index i*2 holds the name (a plain String or
				// PDFString) and i*2+1 the stream. A pair is kept only if its second entry is an
				// indirect reference that resolves to a stream, so direct streams are skipped; the
				// reference is kept so the packet can later be rewritten under the same object
				// number.
				Object o = xfaArray.get( i * 2 );
				String name = null;
				if ( o instanceof String )
					name = (String)o;
				else if ( o instanceof PDFString )
					name = ((PDFString)o).getString();

				// Get stream.  It should be a ref
				Object nextRefObj = xfaArray.getNF( i * 2 + 1 );

				if ( !( nextRefObj instanceof PDFRef ) )
					continue;

				Object nextObj = xfaArray.get( i * 2 + 1 );
				if ( nextObj instanceof PDFStream )
				{
					ParseString parseName = new ParseString( name );
					ParseStream stream = (ParseStream) ParseObject.createObject( nextObj );
					ParseIndirect streamRef = new ParseIndirect( nextRefObj );

					packets.put( name, new XfaPacket( parseName, stream, streamRef ) );
				}
			}
		}
		else if ( xfaObj instanceof PDFStream )
		{
			// For a single stream, each top-level child element of the root becomes its own
			// packet: it is serialized back to XML bytes and wrapped in an in-memory stream whose
			// dictionary carries only /Length, with no reference. A parse or serialize failure is
			// swallowed, leaving whatever packets were added before it.
			try
			{
				ParseStream stream = (ParseStream) ParseObject.createObject( xfaObj );
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				disallowDoctype( dbf );
				DocumentBuilder db = dbf.newDocumentBuilder();

				InputStream is;
				is = new ByteArrayInputStream( stream.getData() );

				Document doc = db.parse( is );

				Element docNode = doc.getDocumentElement();
				NodeList nodeList = docNode.getChildNodes();
				for ( int i = 0; i < nodeList.getLength(); i++ )
				{
					Node node = nodeList.item( i );
					if ( !( node instanceof Element ) )
						continue;
					Element element = (Element) node;
					String tagName = element.getTagName();
					if ( tagName == null || tagName.length() <= 0 )
						continue;

					ParseString parseName = new ParseString( tagName );
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					writeNodeXml( element, baos );

					PDFDict dict = new PDFDict( null );
					byte[] streamData = baos.toByteArray();
					dict.put( "/Length", new Integer( streamData.length ) );
					MemStream memStream = new MemStream( streamData, 0, streamData.length, dict );
					ParseStream pStream = new ParseStream( memStream );

					packets.put( tagName, new XfaPacket( parseName, pStream, null ) );
				}
			}
			catch ( Exception e )
			{
			}
		}
	}

	public boolean getRenameHeaderFooter()
	{
		return renameHeaderFooter;
	}

	public PDFRef getPacketRef( String name )
	{
		XfaPacket xfaPacket = findPacketNamed( name );

		// Yields null both when no packet has this name and when the packet has no reference.
		return xfaPacket == null || xfaPacket.streamRef == null ? null : (PDFRef) xfaPacket.streamRef.getXpdfObj();
	}

	/**
	 * Configures the factory so the parser neither expands entity references nor accepts a DOCTYPE
	 * declaration. A parser that does not know the disallow feature throws
	 * ParserConfigurationException, which is ignored, so only the entity setting then applies.
	 */
	private static void disallowDoctype( DocumentBuilderFactory dbf )
	{
		dbf.setExpandEntityReferences( false );
		try
		{
			dbf.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
		}
		catch ( ParserConfigurationException e )
		{
		}
	}

	private XfaPacket findPacketNamed( String datasetsName )
	{
		return packets.get( datasetsName );
	}

	/**
	 * With no datasets packet, a whole new data set is built from every field and written as
	 * object datasetsRef; otherwise only the dirty fields are applied to the existing datasets
	 * packet, which is rewritten under its own reference, and datasetsRef is not used. Both paths
	 * throw when the header/footer packets or the template/datasets packet are missing.
	 */
	public void write( DataOutputStream stream, Iterable<PdfField> allFields, List<PdfField> dirtyFields, PDFRef datasetsRef ) throws Exception
	{
		XfaPacket dataset = findPacketNamed( "datasets" );
		if ( dataset == null )
			createDataset( stream, translateFieldNames( allFields ), datasetsRef );
		else
		{
			List<Pair<String,PdfField>> fieldNames = translateFieldNames( dirtyFields );
			rewriteDataset( stream, fieldNames );
		}
	}

	/**
	 * Pairs each field with its fully qualified name, keeping the input order; the names are what
	 * updateFieldValues matches against the data paths.
	 */
	private static List<Pair<String,PdfField>> translateFieldNames( Iterable<PdfField> dirtyFields )
	{
		List<Pair<String,PdfField>> dirtyFieldNames = new ArrayList<Pair<String,PdfField>>();
		for ( PdfField pdfField : dirtyFields )
		{
			String fieldName = pdfField.fullyQualifiedName();
			dirtyFieldNames.add( new Pair( fieldName, pdfField ) );
		}

		return dirtyFieldNames;
	}

	private void rewriteDataset( DataOutputStream stream, List<Pair<String,PdfField>> fieldNames ) throws Exception
	{
		// Header and footer are chosen in one of two ways: a preamble packet with a postamble
		// packet, or an xdp:xdp packet with a packet keyed "</xdp:xdp>". A preamble without a
		// postamble does not fall back to the xdp pair, so the method then throws.
		XfaPacket header, footer = null;
		renameHeaderFooter = false;
		header = findPacketNamed( "preamble" );
		if ( header != null )
		{
			footer = findPacketNamed( "postamble" );
			if ( footer != null )
				renameHeaderFooter = true;
		}
		else
		{
			header = findPacketNamed( "xdp:xdp" );
			if ( header != null )
				footer = findPacketNamed( "</xdp:xdp>" );
		}

		if ( header == null || footer == null )
			throw new Exception( "no XDP header or footer" );

		XfaPacket datasets = findPacketNamed( "datasets" );

		if ( datasets == null )
			throw new Exception( "no XDP datasets" );

		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			disallowDoctype( dbf );
			DocumentBuilder db = dbf.newDocumentBuilder();

			Vector<InputStream> vis = new Vector<InputStream>();
			// The three packets' bytes are read back to back as one document, because the datasets
			// packet alone is a fragment that the header opens and the footer closes; dropping
			// either end leaves XML the parser rejects.
			vis.add( new ByteArrayInputStream( header.stream.streamData ) );
			vis.add( new ByteArrayInputStream( datasets.stream.streamData ) );
			vis.add( new ByteArrayInputStream( footer.stream.streamData ) );

			SequenceInputStream sequenceInput = new SequenceInputStream( vis.elements() );

			Document doc = db.parse( sequenceInput );
			Element docNode = doc.getDocumentElement();

			Node datasetsNode = null;
			// Only the first xfa:datasets element and the first xfa:data element below it are
			// used; a missing xfa:data skips the value update but still rewrites datasets
			// unchanged.
			NodeList datasetsList = docNode.getElementsByTagName( "xfa:datasets" );
			if ( datasetsList != null && datasetsList.getLength() > 0 )
				datasetsNode = datasetsList.item( 0 );

			if ( datasetsNode != null )
			{
				NodeList dataNodeList = ( (Element) datasetsNode ).getElementsByTagName( "xfa:data" );
				if ( dataNodeList != null && dataNodeList.getLength() > 0 )
				{
					Node datasetNode = dataNodeList.item( 0 );
					if ( datasetNode != null )
						updateFieldValues( doc, (Element) datasetNode, fieldNames );
				}
			}

			if ( datasetsNode == null )
				throw new Exception( "no XDP datasets element" );

			// Only the datasets element is written, not the assembled header and footer, so the
			// stored packet keeps its fragment form. The bytes are compressed with
			// PdfUtils.deflate, and /Length is the compressed size, labeled /FlateDecode.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			writeNodeXml( datasetsNode, baos );

			byte[] contents = baos.toByteArray();
			contents = PdfUtils.deflate( contents );

			// Encrypt with the existing packet's object number and generation
			EncryptionContext ec = new EncryptionContext( pdfForm.getAcroFormDict().getXRef(), datasets.streamRef.getNum(), datasets.streamRef.getGen() );

			ParseStream newStream = new ParseStream( null );
			newStream.streamMap.setValue( "/Length", new ParseInteger( contents.length ) );
			newStream.streamMap.setValue( "/Filter", new ParseName( "/FlateDecode" ) );

			newStream.streamData = contents;

			// The new stream is handed to the packet's existing reference, the same object number
			// and generation used for encryption above.
			datasets.streamRef.writePdfDefine( stream, ec, newStream );
		}
		catch ( Exception e )
		{
			throw e;
		}
	}

	/**
	 * Serializes the node and its subtree as indented UTF-8 XML with no XML declaration, so the
	 * output can sit between a header and footer packet.
	 */
	private static void writeNodeXml( Node datasetNode, OutputStream os ) throws Exception
	{
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		Properties props = new Properties();
		props.setProperty( OutputKeys.INDENT, "yes" );
		props.setProperty( OutputKeys.METHOD, "xml" );
		props.setProperty( OutputKeys.OMIT_XML_DECLARATION, "yes" );
		props.setProperty( OutputKeys.VERSION, "1.0" );
		props.setProperty( OutputKeys.ENCODING, "UTF-8" );
		transformer.setOutputProperties( props );
		DOMSource source = new DOMSource( datasetNode );
		StreamResult result = new StreamResult( os );
		transformer.transform( source, result );
	}

	/**
	 * Finds the data element for each field in three steps: the exact dotted path from
	 * datasetNode's children, then a unique element with the field's base tag name anywhere below,
	 * then the first element carrying an attribute named by the full field name. A field matching
	 * none of these is left out silently.
	 */
	private static void updateFieldValues( Document doc, Element datasetNode, List<Pair<String,PdfField>> fields )
	{
		Map<String, List<Node>> fieldNodes = new HashMap<String, List<Node>>();
		fillNodeMap( datasetNode, "", fieldNodes );

		for ( Pair<String, PdfField> pair : fields )
		{
			Node node = null;
			List<Node> nodes = fieldNodes.get( pair.first );
			if ( nodes != null )
			{
				// Easy case - 1 instance
				if ( nodes.size() == 1 )
					node = nodes.get( 0 );
				else
				{
					// Several nodes share the path, so the bracketed index in the partial name
					// picks one in document order: with three nodes, "item[2]" selects the third,
					// while "item[5]" gives no node and falls through to the base-name search.
					int index = getFieldIndex( pair.second );
					if ( index < nodes.size() )
						node = nodes.get( index );
				}
			}

			if ( node == null )
			{
				// For "form1.address[0]" the base name is "address"; the lookup succeeds only when
				// exactly one such element exists below datasetNode, so an ambiguous tag name
				// yields nothing here.
				String baseName = extractBasename( pair.first );
				NodeList nodeList = datasetNode.getElementsByTagName( baseName );
				if ( nodeList != null && nodeList.getLength() == 1 )
					node = nodeList.item( 0 );
			}

			if ( node != null )
			{
				pair.second.updateXfaNode( doc, node );
			}
			else
			{
				// Check for attribute
				Node nodeAttr = findElementWithFieldAttr( datasetNode, pair.first );
				if ( nodeAttr != null )
					pair.second.updateXfaAttribute( doc, (Element) nodeAttr, pair.first );
			}
		}
	}

	/**
	 * Records every element below datasetNode under its dotted tag path, without datasetNode's own
	 * tag: child a holding b gives "a" and "a.b". Elements sharing a path, even under different
	 * parents, are appended in document order, which is the order getFieldIndex indexes into. Keys
	 * carry no bracketed indices.
	 */
	private static void fillNodeMap( Node datasetNode, String curName, Map<String, List<Node>> fieldNodes )
	{
		if ( datasetNode == null )
			return;

		// Walk the nodes
		NodeList nodeList = datasetNode.getChildNodes();
		for ( int i = 0; i < nodeList.getLength(); i++ )
		{
			Node node = nodeList.item( i );
			if ( !( node instanceof Element ) )
				continue;

			StringBuffer sb = new StringBuffer();
			sb.append( curName );
			if ( sb.toString().length() > 0 )
				sb.append( "." );
			sb.append( ( (Element) node ).getTagName() );

			List<Node> nodes = fieldNodes.get( sb.toString() );
			if ( nodes == null )
			{
				nodes = new ArrayList<Node>();
				fieldNodes.put( sb.toString(), nodes );
			}

			nodes.add( node );

			fillNodeMap( node, sb.toString(), fieldNodes );
		}
	}

	/**
	 * Keeps the part after the last dot and drops one trailing numeric index: "a.b.c[3]" gives
	 * "c", "x" stays "x", and "c[x]" is kept whole because the bracket holds no digits.
	 */
	private static String extractBasename( String name )
	{
		String lastName;

		String[] tokens = name.split( "\\." );
		if ( tokens.length > 1 )
			lastName = tokens[tokens.length - 1];
		else
			lastName = name;

		Pattern pattern = Pattern.compile( "(.+)\\[[0-9]+\\]$" );
		Matcher matcher = pattern.matcher( lastName );
		if ( matcher.matches() )
			lastName = matcher.group( 1 );

		return lastName;
	}

	/**
	 * Splits the partial name on both brackets: "name[2]" gives "name" and "2" and returns 2,
	 * while "name" or "a[1]b" (one or three tokens) returns 0. A non-numeric bracket such as
	 * "a[x]" makes Integer.valueOf throw NumberFormatException.
	 */
	private static int getFieldIndex( PdfField field )
	{
		String fieldName = field.getPartialName();
		String[] tokens = fieldName.split( "\\[|\\]" );
		if ( tokens.length == 2 )
		{
			String index = tokens[1];
			return Integer.valueOf( index );
		}

		return 0;
	}

	/**
	 * Depth-first, pre-order search starting at node itself, returning the first element with an
	 * attribute of exactly this name; the cast holds because in DOM only elements report
	 * attributes.
	 */
	private static Node findElementWithFieldAttr( Node node, String name )
	{
		// Check node
		if ( node.hasAttributes() )
		{
			Element element = (Element) node;
			if ( element.hasAttribute( name ) )
				return node;
		}

		if ( node.hasChildNodes() )
		{
			NodeList nlist = node.getChildNodes();
			for ( int i = 0; i < nlist.getLength(); i++ )
			{
				Node child = nlist.item( i );
				Node retnode = findElementWithFieldAttr( child, name );
				if ( retnode != null )
					return retnode;
			}
		}

		return null;
	}

	/**
	 * Header, template and footer are parsed as one document; a new xfa:datasets element in the
	 * XFA data namespace is appended to the root with an xfa:data child, the data skeleton is
	 * grown from the first template element, and field values are then filled in as in
	 * rewriteDataset. The result is deflated and written as a new definition of object popupRef,
	 * encrypted with that object's number and generation.
	 */
	private void createDataset( DataOutputStream stream, List<Pair<String,PdfField>> fields, PDFRef popupRef ) throws Exception
	{
		XfaPacket header, footer = null;
		renameHeaderFooter = false;
		header = findPacketNamed( "preamble" );
		if ( header != null )
		{
			footer = findPacketNamed( "postamble" );
			if ( footer != null )
				renameHeaderFooter = true;
		}
		else
		{
			header = findPacketNamed( "xdp:xdp" );
			if ( header != null )
				footer = findPacketNamed( "</xdp:xdp>" );
		}

		if ( header == null || footer == null )
			throw new Exception( "no XDP header or footer" );

		XfaPacket template = findPacketNamed( "template" );

		if ( template == null )
			throw new Exception( "no XDP template" );

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		disallowDoctype( dbf );
		DocumentBuilder db = dbf.newDocumentBuilder();

		Vector<InputStream> vis = new Vector<InputStream>();
		vis.add( new ByteArrayInputStream( header.stream.streamData ) );
		vis.add( new ByteArrayInputStream( template.stream.streamData ) );
		vis.add( new ByteArrayInputStream( footer.stream.streamData ) );

		SequenceInputStream sequenceInput = new SequenceInputStream( vis.elements() );

		Document doc = db.parse( sequenceInput );
		Element docNode = doc.getDocumentElement();

		Element templateNode = null;
		NodeList templateList = docNode.getElementsByTagName( "template" );
		if ( templateList != null && templateList.getLength() > 0 )
			templateNode = (Element) templateList.item( 0 );

		if ( templateNode == null )
			throw new Exception( "did not find XDB template" );

		Element datasetsNode = doc.createElementNS( "http://www.xfa.org/schema/xfa-data/1.0/", "xfa:datasets" );
		docNode.appendChild( datasetsNode );

		Element dataNode = doc.createElement( "xfa:data" );
		datasetsNode.appendChild( dataNode );

		createDataFromTemplate( doc, dataNode, templateNode );
		updateFieldValues( doc, dataNode, fields );

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		writeNodeXml( datasetsNode, baos );

		byte[] contents = baos.toByteArray();
		contents = PdfUtils.deflate( contents );
		ParseStream newStream = new ParseStream( null );
		newStream.streamMap.setValue( "/Length", new ParseInteger( contents.length ) );
		newStream.streamMap.setValue( "/Filter", new ParseName( "/FlateDecode" ) );

		newStream.streamData = contents;

		EncryptionContext ec = new EncryptionContext( pdfForm.getAcroFormDict().getXRef(), popupRef.getNum(), popupRef.getGen() );
		ParseIndirect pi = new ParseIndirect( popupRef );
		pi.writePdfDefine( stream, ec, newStream );
	}

	/**
	 * Mirrors the template's field and subform elements into the data tree; other elements and
	 * their subtrees are skipped. An element with a non-empty name gets an empty element of that
	 * name, and subforms recurse. An unnamed subform reuses dataNode, so subform "form1" holding
	 * an unnamed subform with field "total" yields form1/total; getAttribute returns an empty
	 * string when name is absent.
	 */
	private static void createDataFromTemplate( Document doc, Element dataNode, Element templateNode )
	{
		NodeList nlist = templateNode.getChildNodes();
		for ( int i = 0; i < nlist.getLength(); i++ )
		{
			Node node = nlist.item( i );
			if ( !( node instanceof Element ) )
				continue;

			Element element = (Element) node;
			String name = element.getTagName();
			// Only do subform and field
			if ( !name.equals( "field" ) && !name.equals( "subform" ) )
				continue;

			String datasetName = element.getAttribute( "name" );

			Element datasetElement = dataNode;
			if ( datasetName != null && datasetName.length() > 0 )
			{
				// Create a new node
				datasetElement = doc.createElement( datasetName );
				dataNode.appendChild( datasetElement );
			}

			// Handle subforms - we need to recurse here
			if ( name.equals( "subform" ) )
				createDataFromTemplate( doc, datasetElement, element );
		}
	}

	/**
	 * Fills set with the dotted path of every element from xfa:data down, and schemaNames with
	 * bare tag names that occur exactly once there. xfa:datasets is sought within two levels below
	 * the root and xfa:data only as its direct child. Any exception, including missing packets, is
	 * swallowed, so the sets may be left empty or partly filled.
	 */
	void makeXfaNames( Set<String> set, Set<String> schemaNames )
	{
		try
		{
			Map<String, Integer> fnamesMap = new HashMap<String, Integer>();
			Element dataElement = null;
			XfaDocument xfaDoc = assembleDatasetDocument();
			Element datasetsElement = findChildElementNamed( xfaDoc.doc.getDocumentElement(), "xfa:datasets", 2 );

			if ( datasetsElement != null )
				dataElement = findChildElementNamed( datasetsElement, "xfa:data", 1 );

			if ( dataElement != null )
			{
				// Walk the document, get all the names, and place in a map
				// along with a count of how many occurrences there were.
				walkFieldNames( dataElement, "", set, fnamesMap );

				// Now, walk the names, and if the count is 1, add the name to
				// schemaNames.
				for ( String key : fnamesMap.keySet() )
				{
					int count = fnamesMap.get( key );
					if ( count == 1 )
						schemaNames.add( key );
				}
			}
		}
		catch ( Exception e )
		{
		}
	}

	/**
	 * Holds the packets chosen by assembleDatasetDocument and the document parsed from them.
	 */
	private class XfaDocument
	{
		XfaPacket header;
		XfaPacket footer;
		XfaPacket dataset;
		Document doc;
		Element datasets;
		Element data;
	}

	/**
	 * Uses the same header/footer choice and concatenation as rewriteDataset, but returns the
	 * parsed document without changing or writing it.
	 */
	private XfaDocument assembleDatasetDocument() throws Exception
	{
		XfaDocument xfaDoc = new XfaDocument();

		renameHeaderFooter = false;
		xfaDoc.header = findPacketNamed( "preamble" );
		if ( xfaDoc.header != null )
		{
			xfaDoc.footer = findPacketNamed( "postamble" );
			if ( xfaDoc.footer != null )
				renameHeaderFooter = true;
		}
		else
		{
			xfaDoc.header = findPacketNamed( "xdp:xdp" );
			if ( xfaDoc.header != null )
				xfaDoc.footer = findPacketNamed( "</xdp:xdp>" );
		}

		if ( xfaDoc.header == null || xfaDoc.footer == null )
			throw new Exception( "no XDP header or footer" );

		xfaDoc.dataset = findPacketNamed( "datasets" );

		if ( xfaDoc.dataset == null )
			throw new Exception( "no XDP datasets" );

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		disallowDoctype( dbf );
		DocumentBuilder db = dbf.newDocumentBuilder();

		Vector<InputStream> vis = new Vector<InputStream>();
		vis.add( new ByteArrayInputStream( xfaDoc.header.stream.streamData ) );
		vis.add( new ByteArrayInputStream( xfaDoc.dataset.stream.streamData ) );
		vis.add( new ByteArrayInputStream( xfaDoc.footer.stream.streamData ) );

		SequenceInputStream sequenceInput = new SequenceInputStream( vis.elements() );

		xfaDoc.doc = db.parse( sequenceInput );

		return xfaDoc;
	}

	/**
	 * Adds the path of element itself, so paths begin with its own tag, e.g.
	 * "xfa:data.form1.name". Counts are keyed by bare tag name rather than path, so "name" under
	 * two different parents counts 2 and is not reported as a schema name.
	 */
	private void walkFieldNames( Element element, String curName, Set<String> outSet, Map<String, Integer> fnamesMap )
	{
		String fieldName;

		String tagName = element.getTagName();

		if ( tagName != null && tagName.length() > 0 )
		{
			if ( curName.length() > 0 )
				fieldName = curName + "." + tagName;
			else
				fieldName = tagName;
		}
		else
			fieldName = null;

		outSet.add( fieldName );

		// Count up the number of occurrences of a tag name
		Integer value = fnamesMap.get( tagName );
		if ( value == null )
			value = 1;
		else
			value++;

		fnamesMap.put( tagName, value );

		// Walk the nodes
		NodeList nodeList = element.getChildNodes();
		for ( int i = 0; i < nodeList.getLength(); i++ )
		{
			Node node = nodeList.item( i );
			if ( !( node instanceof Element ) )
				continue;

			walkFieldNames( (Element) node, fieldName, outSet, fnamesMap );
		}
	}

	/**
	 * Searches depth-first up to depth levels below element: depth 1 checks only direct children,
	 * depth 2 also grandchildren. Each child is tested before its own subtree, and that subtree
	 * before the next sibling, so the first match in that order wins.
	 */
	private static Element findChildElementNamed( Element element, String tagName, int depth )
	{
		NodeList nodeList = element.getChildNodes();
		for ( int i = 0; i < nodeList.getLength(); i++ )
		{
			Node node = nodeList.item( i );
			if ( !( node instanceof Element ) )
				continue;

			Element retEl = (Element) node;

			String searchTagName = retEl.getTagName();
			if ( searchTagName != null && searchTagName.equals( tagName ) )
				return retEl;

			if ( depth > 1 )
			{
				Element found = findChildElementNamed( retEl, tagName, depth - 1 );
				if ( found != null )
					return found;
			}
		}

		return null;
	}

	// Concatenates the stream contents of all XFA packets into one in-memory stream
	private static PDFStream makeFakeXmlStream( PDFArray xfaArray ) throws Exception
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.newDocumentBuilder();

		Vector<InputStream> vis = new Vector<InputStream>();
		// Pairs are read as in the constructor, with the name at i*2 and the stream at i*2+1; only
		// indirect references to streams contribute, and their raw bytes are appended in array
		// order.
		for ( int i = 0; i < xfaArray.getLength(); i++ )
		{
			Object o = xfaArray.get( i * 2 );
			String name = null;
			if ( o instanceof String )
				name = (String)o;
			else if ( o instanceof PDFString )
				name = ((PDFString)o).getString();

			// Get stream.  It should be a ref
			Object nextRefObj = xfaArray.getNF( i * 2 + 1 );

			if ( !( nextRefObj instanceof PDFRef ) )
				continue;

			Object nextObj = xfaArray.get( i * 2 + 1 );
			if ( nextObj instanceof PDFStream )
			{
				new ParseString( name );
				ParseStream packetStream = (ParseStream) ParseObject.createObject( nextObj );
				new ParseIndirect( nextRefObj );

				vis.add( new ByteArrayInputStream( packetStream.streamData ) );
			}
		}
		InputStream xmlStream = new SequenceInputStream( vis.elements() );
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		// Copies the concatenated packets 1024 bytes at a time until read reports the end of the
		// last stream.
		while ( true )
		{
			int count = xmlStream.read( buffer, 0, buffer.length );
			if ( count <= 0 )
				break;
			baos.write( buffer, 0, count );
		}

		// The dictionary carries only /Length, the same form the constructor gives packets cut
		// from a single stream.
		PDFDict dict = new PDFDict( null );
		byte[] streamData = baos.toByteArray();
		dict.put( "/Length", new Integer( streamData.length ) );
		
		return new MemStream( streamData, 0, streamData.length, dict );
	}
}
