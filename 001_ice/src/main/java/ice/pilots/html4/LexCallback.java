package ice.pilots.html4;

import ice.dombase.LexBaseCallback;

/**
 * The callback of Lex2, which also reports what it has read.
 */
interface LexCallback extends LexBaseCallback
{
    /**
     * @param inputReadProgress the characters read so far
     * @param pd the characters just read
     */
    void progress(int inputReadProgress, ProgressDetail pd);
}
