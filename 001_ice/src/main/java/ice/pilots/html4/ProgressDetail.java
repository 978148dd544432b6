package ice.pilots.html4;

/**
 * The characters a read of Lex2 added: buf[startpos, startpos + length), in encoding enc.
 */
class ProgressDetail
{
    int length;
    int startpos;
    char[] buf;
    String enc;

    ProgressDetail()
    {
    }
}
