package ice.pilots.html4;

/**
 * The layer of an absolutely or relatively positioned box.
 */
class PositionedBox extends CSSBox
{
    final CSSBox box;

    PositionedBox(CSSBox box, CSSLayout cl)
    {
        super(box.element, box.css, cl);
        this.box = box;
    }
}
