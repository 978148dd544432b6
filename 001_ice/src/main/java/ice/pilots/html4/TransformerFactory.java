package ice.pilots.html4;

/**
 * Makes the XSLT transformers of XML documents; an implementation is handed to
 * DOM.setTransformFactory.
 */
public abstract class TransformerFactory
{
}
