package ice.pilots.html4;

import ice.storm.StormBase;

import java.util.Map;
import java.util.WeakHashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;

/**
 * The document model's services for the pilots of one StormBase: it makes their documents and
 * style declarations.
 */
public class DOM implements DOMImplementation
{
    private static final Map transformFactories = new WeakHashMap();

    private final StormData sdata;

    private DOM(StormData sdata)
    {
        this.sdata = sdata;
    }

    static DOM getInstance(StormData sdata)
    {
        synchronized (sdata) {
            if (sdata.dom == null)
                sdata.dom = new DOM(sdata);
            return sdata.dom;
        }
    }

    /**
     * @param isHtml false for an XML document, built as written
     */
    DDocument createDDocument(ThePilot pilot, boolean isHtml)
    {
        return new DDocument(this, pilot, isHtml);
    }

    DStyleDeclaration createDStyleDeclaration(Object parentRule, DElement owner)
    {
        return new DStyleDeclaration(owner);
    }

    /**
     * The factory that transforms the XML documents shown by storm.
     */
    public static void setTransformFactory(StormBase storm, TransformerFactory tf)
    {
        synchronized (transformFactories) {
            transformFactories.put(storm, tf);
        }
    }

    public boolean hasFeature(String feature, String version)
    {
        return "HTML".equalsIgnoreCase(feature) || "Core".equalsIgnoreCase(feature)
            || "Events".equalsIgnoreCase(feature);
    }

    public DocumentType createDocumentType(String qualifiedName, String publicId, String systemId)
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "document types");
    }

    /**
     * An XML document with an element of qualifiedName, without a pilot.
     */
    public Document createDocument(String namespaceURI, String qualifiedName, DocumentType doctype)
    {
        DDocument d = new DDocument(this, null, false);
        if (qualifiedName != null)
            d.appendChild(d.createElement(qualifiedName));
        return d;
    }

    public Object getFeature(String feature, String version)
    {
        return hasFeature(feature, version) ? this : null;
    }
}
