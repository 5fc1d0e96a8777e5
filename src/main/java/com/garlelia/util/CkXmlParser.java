/*
 * Base class that loads an XML file from the FileCache data/ directory, walks it, and writes
 * documents back to the same file. The constructor parses the file at once and hands every element
 * to the subclass's visit. A subclass's visit therefore runs before its own constructor body and
 * field initialisers. createXml asks the subclass to fill a new document from a map and saves it.
 * setElement re-reads the file, sets the text of matching child elements and saves it again.
 */
package com.garlelia.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.VisitorSupport;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public abstract class CkXmlParser {

	/**
	 * Adapter that passes each element dom4j visits, in document order, to the outer parser's
	 * visit.
	 */
	private class XmlVisitor extends VisitorSupport {
		@Override
		public void visit(Element node) {
			CkXmlParser.this.visit(node);
		}
	}
	Context context;
	private String filename;
	
	public CkXmlParser(Context context, String filename){
		this.context = context;
		this.filename = filename;
		loadXml();
	}
	
	abstract void visit(Element node);
	
	public void createXml(Map<String,String> map){
		Document doc = buildXml(map);
		saveXml(doc);
	}
	
	private Document buildXml(Map<String,String> map){
		Document doc = DocumentHelper.createDocument();
		if(doc != null){
			doc.setXMLEncoding("UTF-8");
		}
		buildXml(doc,map);
		
		return doc;
	}
	
	abstract void buildXml(Document doc, Map<String, String> map);
	
	private void loadXml() {
		Document doc = getDocument();
		// A missing or unparseable file leaves doc null, so no element is visited and no exception
		// reaches the constructor.
		if (doc != null) {
			doc.accept(new XmlVisitor());
		}
	}

	private Document getDocument() {
		Document doc = null;
		try {
			SAXReader saxParser = new SAXReader();
			// never resolve external entities
			saxParser.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			FileCache cache = new FileCache(context,"data/");
			// getFile creates the file empty when it is absent; parsing an empty file throws, and
			// the catch below returns null.
			File file = cache.getFile(this.filename);
			doc = saxParser.read(file);
		} catch (Exception e) {
			LogTag.error(e.toString());
			doc = null;
		}
		return doc;
	}
	
	private void saveXml(Document doc){
		if(TextUtils.isEmpty(filename)){
			return;
		}
		
		if(doc == null){
			return;
		}
		
		try{
			OutputFormat outputFormat = OutputFormat.createPrettyPrint();
			outputFormat.setEncoding("UTF-8"); // 指定XML编码
			outputFormat.setIndent(false);
			outputFormat.setNewlines(true);
			outputFormat.setTrimText(true);
			FileCache cache = new FileCache(context,"data/");
			// FileWriter replaces the whole file rather than appending, and the try-with-resources
			// closes it even if write fails.
			try (FileWriter writer = new FileWriter(cache.getFile(this.filename))) {
				XMLWriter output = new XMLWriter( writer, outputFormat );
				output.write( doc );
				output.close();
			}
		}catch(Exception e){
			LogTag.error(e.toString());
		}
	}
	
	public void setElement(String text,String tag){
		Document doc = getDocument();
		if(doc != null){
			Element eleRoot=doc.getRootElement();
			// Only direct children of the root are checked, and every child whose name equals tag
			// gets the text, not just the first match.
			Iterator<Element> iter = eleRoot.elementIterator();  
	        while(iter.hasNext()) {  
	            Element ele = iter.next();  
	            if(tag.equals(ele.getName())){
	            	ele.setText(text);
	            }
	        }
		}
		
		// saveXml returns without writing when doc is null, so a file that cannot be read is left
		// unchanged.
		saveXml(doc);
	}

}
