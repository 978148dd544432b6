package ice.dombase;

/**
 * What the tokenizer hands on: tags with their attributes (entities decoded), text (entities
 * decoded, except in script and style) and the end of the input.
 */
public interface LexBaseCallback
{
    /**
     * The tokenizer that feeds this callback.
     */
    void attach(LexBase lexer);

    /**
     * @param name the tag name as written
     * @param attrNames the first attrCount entries are the attributes; a value is "" when the
     * attribute has none
     */
    void startTag(String name, String[] attrNames, String[] attrValues, int attrCount);

    void endTag(String name);

    void text(char[] buf, int start, int length);

    void endDocument();
}
