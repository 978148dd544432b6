package ice.pilots.html4;

import ice.debug.Debug;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

/**
 * Superclass of all box classes. All boxes are generated from a given CSS layout.
 * All boxes know their parent CSSLayout, box can form a tree.
 */
abstract class CSSBox implements ImageObserver {
	static final int BOX_INLINE = 0;
	static final int BOX_BLOCK = 1;
	static final int BOX_FLOAT_PLACEHOLDER = 2;
	static final int BOX_DEFAULT = 3;

	protected CSSLayout cssLayout; // the CSS layout this box belongs to
	protected CSSBox parentBox;
	protected CSSBox next;
	protected DElement element;
	CSSAttribs css;

	byte dynamic = 0;

	int numBreaks;
	int totalWidth;
	int minWidth, maxWidth;
	int ox, oy;
	int width, height;

	protected CSSBox(DElement e, CSSAttribs css, CSSLayout cssLayout) {
		element = e;
		this.css = css;
		this.cssLayout = cssLayout;
	}

	protected CSSBox(CSSLayout cssLayout) {
		this.cssLayout = cssLayout;
	}

	void dispose() {
		parentBox = null;
		cssLayout = null;
		next = null;
	}

	/**
	 * Set the visibility of this box.
	 * @param visibility the visibility bit (lowest bit) to apply
	 * @return true if the box's own style carries a visibility setting
	 */
	protected final boolean setVisibility(short visibility) {
		// Matching dynamic styles get the same visibility bit, so a style switched in later does
		// not bring back the old visibility.
		if (dynamic > 0) {
			// handle dynamic styles
			CSSAttribs dynamicStyles[] = (CSSAttribs[]) cssLayout.dynamicStyles.get(getDomNode());
			if (dynamicStyles != null) {
				for (int i = 0; i < dynamicStyles.length; i++) {
					CSSAttribs c = dynamicStyles[i];
					if (c != null) {
						if ((c.misc & CSSAttribs.MISC_INHERIT) != 0) {
							c.misc &= ~CSSAttribs.MISC_VISIBILITY;
							c.misc |= (visibility & 1);
						}
					}
				}
			}
		}

		// handle regular visibility style
		if ((css.misc & CSSAttribs.MISC_INHERIT) == 0) {
			return false;
		}

		css.misc &= ~CSSAttribs.MISC_VISIBILITY;
		css.misc |= (visibility & 1);

		return true;
	}

	void propagateVisibility(short visibility, boolean self) {
		if (self) {
			setVisibility(visibility);
		}
	}

	void notifyChildrenGenerated() {

	}

	CSSBox getLast() {
		return null;
	}

	/**
	 * Sets parent box.
	 */
	void setParentBox(CSSBox parentBox) {
		this.parentBox = parentBox;
	}

	/**
     * Gets parent box.
     */
	final CSSBox getParentBox() {
		return parentBox;
	}

	/**
     * Gets first child box.
     */
	CSSBox getFirstChild() {
		return null;
	}

	/**
     * Gets type of current box. Type can be one of this: CSSBox.BOX_INLINE, CSSBox.BOX_BLOCK,
     * CSSBox.BOX_FLOAT_PLACEHOLDER or CSSBox.BOX_DEFAULT.
     */
	int getType() {
		return BOX_DEFAULT;
	}

	/**
	 * The box's size must be recalculated.
	 */
	void invalidate() {
		// A minWidth of 0 marks the widths as stale on this box and every ancestor, since their
		// sizes depend on it.
		for (CSSBox b = this; b != null; b = b.parentBox) {
			b.minWidth = 0;
		}
	}


	CSSBox getBoxAt(int x, int y, Point rv) {
		rv.x = x;
		rv.y = y;
		return this;
	}

	/**
	 * Applies a dynamic style to this box. By default the request is passed
	 * on to the parent box.
	 * @param eventId an event identifier, used to
	 * switch between affected styles on this node
	 */
	void applyDynamicStyle(int eventId) {
		CSSBox pb = parentBox;
		if (pb != null) {
			pb.applyDynamicStyle(eventId);
		}
	}

	/**
	 * Find absolute position of the box relative to canvas
	 * @param p is result and input point
	 */
	void findAbsolutePosition(Point p) {
		// ox and oy are relative to the parent, so the offsets are summed up to the root.
		p.x += ox;
		p.y += oy;
		if (parentBox != null) {
			parentBox.findAbsolutePosition(p);
		}
	}

	/**
     * Adds the absolute position of current box relative to canvas (document)
     * to the given point.
     */
	void findAbsolutePosition_int(Point p) {
		findAbsolutePosition(p);
	}

	void findBoundingBox(Rectangle r) {
	}

	DNode getDomNode() {
		return null;
	}

	// rendering methods

	int calcBreaks() {
		return 0;
	}

	int getBreaks(int breaks[], int index) {
		return 0;
	}

	int getChunkDescentAscent(int x, int w) {
		return 0;
	}

	void paintChunk(Graphics g, int bp0, int bp1, int cd, int ca) {
	}

	void calcMinMaxWidths() {

	}

	void layout(int parentContentWidth, int parentContentHeight, FloatManager manager) {
	}

	void paint(Graphics g) {
	}

	CSSBox addChild(final CSSBox element) {
		return this;
	}

	/**
	 * Notifies the main component, CSSLayout, that the layout must be recalculated.
	 */
	void reqReflow() {
		cssLayout.refresh();
	}

	private static Rectangle tmp_rect = new Rectangle();

	/**
	 * Asks the document pane to repaint the area of this box.
	 */
	void reqRepaint() {
		if (cssLayout == null || cssLayout.docPane == null) {
			if (Debug.trace) {
				Debug.trace("Could not repaint " + this);
			}
			return;
		}
		Rectangle tmp_rect = new Rectangle();
		findBoundingBox(tmp_rect);

		if (tmp_rect.width != 0) {
			// Grow the area by the outline width and one pixel, because outlines are drawn outside
			// the bounding box.
			int delta = cssLayout.maxOutlineWidth;
			cssLayout.docPane.reqRepaint(tmp_rect.x - delta,
					tmp_rect.y - delta, tmp_rect.width + 1 + 2 * delta,
					tmp_rect.height + 1 + 2 * delta);
		}
	}

	public String toString() {
		DNode n = getDomNode();
		String s = "NoNode";
		if (n != null) {
			s = n.toString();
		}
		return super.toString() + "[" + s + "]";
	}

	/**
	 * Paint the background of a box (CSSBox). First paints a background color
	 * if specified and then background image if specified. The background
	 * image is treated like a pattern. So it is being tiled if smaller than the
	 * actual clipping region.
	 *
	 * @param g is Graphics to draw to.
	 * @param clip_r is clipping rectangle in Graphics
	 * @param x x offset of background painted region relative to Graphics
	 * @param y y offset of background painted region relative to Graphics
	 * @param w width of background painted region
	 * @param h height of background painted region
	 * @param vadjust vertical adjustment for fixed background images
	 */
	protected void paintBackground(Graphics g, Rectangle clip_r, int x, int y,
			int w, int h, int vadjust) {
		Color backColor = css.background_color;
		Image backImage = null;
		if (css.background_image instanceof Image) {
			backImage = (Image) css.background_image;
		}
		// The top box moves the first child's background onto itself and clears it on the child so
		// it is painted only once. Storing the colour afterwards means this runs only on the first
		// paint.
		if (cssLayout.topBox == this && backColor == null) {
			// the top box takes over the background of its first child
			CSSBox f = getFirstChild();
			if (f != null) {
				if (backImage == null && f.css.background_image instanceof Image) {
					backImage = (Image) f.css.background_image;
					ThePilot.prepareImage(backImage, this);
					f.css.background_image = null;
					css.background_params = f.css.background_params;
					f.css.background_params = 0;
					css.background_image = backImage;
				}
				backColor = f.css.background_color;
				f.css.background_color = null;
			}
			if (backColor == null) {
				backColor = Color.white;
			}
			css.background_color = backColor;
		}

		// Keep the unclipped width for right-aligned images.
		int boxWidth = w;

		// intelligent clipping
		int x_clip_shift = clip_r.x - x;
		// Narrow the area to its overlap with the clip. For example, clip x = 100 with width 50
		// and x = 80 with w = 200 give x = 100 and w = 50.
		if (x_clip_shift > 0) {
			// left edge clipped
			w -= x_clip_shift;
			x = clip_r.x;
			if (clip_r.width < w) {
				w = clip_r.width;
			}
		} else {
			// left edge in window
			if (clip_r.width + x_clip_shift < w) {
				w = clip_r.width + x_clip_shift;
			}
		}
		int y_clip_shift = clip_r.y - y;
		if (y_clip_shift > 0) {
			// top edge clipped
			h -= y_clip_shift;
			y = clip_r.y;
			if (clip_r.height < h) {
				h = clip_r.height;
			}
		} else {
			// top edge in window
			if (clip_r.height + y_clip_shift < h) {
				h = clip_r.height + y_clip_shift;
			}
		}
		// Nothing is drawn when the area lies wholly outside the clip.
		if (w > 0 && h > 0) {
			if (backColor != null) {
				g.setColor(backColor);
				g.fillRect(x, y, w, h);
			}
			if (backImage != null) {
				// image background
				paintBackgroundImage(g, backImage, boxWidth, x, y, w, h, vadjust);
			}
		}
	}

	private void paintBackgroundImage(Graphics g,
			Image img,
			int boxWidth,
			int x,
			int y,
			int w,
			int h,
			int vadjust) {
		int orig_iw = img.getWidth(this);
		int orig_ih = img.getHeight(this);
		// Width and height are below 1 while still unknown, so nothing is painted before loading.
		if (orig_iw < 1 || orig_ih < 1) {
			return;
		}
		boolean repeat_x = ((this.css.background_params & CSSAttribs.BACKGROUND_NOREPEAT_X) == 0);
		boolean repeat_y = ((this.css.background_params & CSSAttribs.BACKGROUND_NOREPEAT_Y) == 0);

		// Small images are not painted until imageUpdate has replaced them with a tiled copy. That
		// copy sets bit 8, so background_params is no longer 0 here.
		if ((orig_iw < 32 || orig_ih < 32) &&
			(this.css.background_params == 0)) {
			return;
		}

		// A repeated single pixel is stretched over the whole area in one call instead of being
		// tiled pixel by pixel.
		if (orig_iw == 1 && orig_ih == 1 && repeat_x && repeat_y) {
			g.drawImage(img, x, y, x + w, y + h, 0, 0, 1, 1, this);
			return;
		}

		int iw = orig_iw;
		int ih = orig_ih;
		boolean zoomed = false;

		int zoom = cssLayout.getLayoutZoom();
		if (zoom != 256) {
			zoomed = true;
			int z = zoom;
			if (ih > iw) {
				// keep the zoomed image at least 64 pixels in its smaller dimension
				if ((iw * z) >> 8 < 64) {
					z = (64 * 256) / iw;
				}
			} else {
				if ((ih * z) >> 8 < 64) {
					z = (64 * 256) / ih;
				}
			}
			iw = (iw * z) >> 8;
			ih = (ih * z) >> 8;
		}

		//determine where to paint stuff
		int x_start = (-x % iw) + x;
		int y_start = (-y % ih) + y;

		if ((this.css.background_params & CSSAttribs.BACKGROUND_FIXED) != 0) {
			// fixed background, positioned relative to the view
			int scrollX = 0;
			int scrollY = 0;

			if (cssLayout != null && cssLayout.docPane != null) {
				scrollX = cssLayout.docPane.getScrollX();
				scrollY = cssLayout.docPane.getScrollY();
			}

			Point ap = new Point();
			findAbsolutePosition(ap);
			// Without repeat there is only one image; skip painting when the area starts beyond
			// it.
			if (!repeat_x && ap.x + x - scrollX >= iw) {
				return;
			}
			if (!repeat_y && ap.y + y - scrollY >= ih) {
				return;
			}
			ap.x = -scrollX;
			ap.y = -scrollY - vadjust;
			findAbsolutePosition(ap);
			// A fixed background is aligned to the scrolled view rather than to the box, so tiles
			// stay put while the page scrolls.
			x_start = ((-ap.x - x) % iw) + x;
			y_start = ((-ap.y - y) % ih) + y;
		} else {
			// simple scrolling background
			if (!repeat_x && x >= iw) {
				return;
			}
			if (!repeat_y && y >= ih) {
				return;
			}
		}

		Graphics gg = g.create(x, y, w, h);
		for (int ty = y_start - y; ty < h; ty += ih) {
			for (int tx = x_start - x; tx < w; tx += iw) {
				int xpos = tx;
				if (!repeat_x &&
						(this.css.background_params & CSSAttribs.BACKGROUND_ALIGN_RIGHT) != 0) {
					// Right-aligned single image: boxWidth is the width from before clipping.
					xpos = boxWidth - iw;
				}
				if (zoomed) {
					gg.drawImage(img, xpos, ty, iw, ih, this);
				} else {
					gg.drawImage(img, xpos, ty, this);
				}
				if (!repeat_x) {
					break;
				}
			}
			if (!repeat_y) {
				break;
			}
		}
		gg.dispose();
	}

	void loadBackgroundImage(DDocument doc) {
		String loc = (String) css.background_image;
		String url = doc.resolveUrl(loc);
		ThePilot pilot = doc.getPilot();
		final Image img = pilot.objectPool.loadImage(url);
		css.background_image = img;
		if (img != null) {
			// An image that is already prepared may produce no notification, so the loaded state
			// is handled right away.
			boolean flags = Toolkit.getDefaultToolkit().prepareImage(img, -1, -1, this);
			if (flags) {
				imageUpdate(img, ImageObserver.ALLBITS, 0, 0, -1, -1);
			}
		}
	}

	public boolean imageUpdate(Image img, int info, int x, int y, int w, int h) {
		if (cssLayout == null || cssLayout.docPane == null) {
			return false;
		}
		// A background replaced since loading started, or a broken one, is dropped; returning
		// false stops further notifications for this image.
		if ((info & (ImageObserver.ABORT | ImageObserver.ERROR)) != 0 ||
				css.background_image != img) {
			// image broken or no longer the background
			if (this.css != null) {
				this.css.background_image = null;
				reqRepaint();
			}
			return false;
		}

		if ((info & ImageObserver.ALLBITS) != 0) { // loaded
			// now tile the image
			if (cssLayout != null && cssLayout.docPane != null) {
				if (this.css != null) {
					Image tiled_image = tileImage(img);
					if (tiled_image != null) {
						// Bit 8 marks a tiled image and also makes background_params nonzero,
						// which paintBackgroundImage needs.
						this.css.background_params |= CSSAttribs.BACKGROUND_PRETILED;
						this.css.background_image = tiled_image;
					}
				}
				reqRepaint();
			}
			return false;
		}

		if ((info & ImageObserver.FRAMEBITS) != 0) {
			Image tiled_image = null;
			if (cssLayout != null && cssLayout.docPane != null) {
				if (this.css != null) {
					tiled_image = tileImage(img);
					if (tiled_image != null) {
						this.css.background_params |= CSSAttribs.BACKGROUND_PRETILED;
						this.css.background_image = tiled_image;
					}
				}
				reqRepaint();
			}
			// Returning true keeps frame updates coming only while animation is on and no tile was
			// made.
			if (tiled_image != null || !cssLayout.doImageAnimation) {
				return false;
			}
		}
		return true;
	}

	private final Image tileImage(Image img) {
		int countx;
		int county;
		int iw = img.getWidth(null);
		int ih = img.getHeight(null);

		if (iw <= 0 || ih <= 0) {
			return null;
		}
		// Images at least 32 pixels in both dimensions are painted as they are.
		if (iw >= 32 && ih >= 32) {
			return null;
		}
		countx = 1;
		county = 1;
		// repeat small images until the tile is at least 64 pixels wide/high
		if (iw < 64 && (css.background_params & CSSAttribs.BACKGROUND_NOREPEAT_X) == 0) {
			countx += 63 / iw;
		}
		if (ih < 64 && (css.background_params & CSSAttribs.BACKGROUND_NOREPEAT_Y) == 0) {
			county += 63 / ih;
		}
		int tw = countx * iw;
		int th = county * ih;
		Image tiled = cssLayout.docPane.createImage(tw, th);
		Graphics g = tiled.getGraphics();
		for (int y = 0; y < county; y++) {
			for (int x = 0; x < countx; x++) {
				g.drawImage(img, x * iw, y * ih, null);
			}
		}
		g.dispose();
		return tiled;
	}

	/**
     * Paint borders
     * @param g Graphics
     * @param r Rectangle
     * @param x int
     * @param y int
     * @param w int
     * @param h int
     * @param isTop boolean
     * @param isBottom boolean
     * @param isLeft boolean
     * @param isRight boolean
     */
	protected void paintBorders(Graphics g, Rectangle r,
			int x, int y, int w, int h,
			boolean isTop, boolean isBottom, boolean isLeft, boolean isRight) {
		Color c;
		if (isTop && y + css.border_top_width > r.y && y < (r.y + r.height)) {
			c = css.border_top_color;
			// shaded styles take their base color from the nearest background
			if (c == null && (css.border_top_style == 154 ||
					css.border_top_style == 155)) {
				for (CSSBox b = this; b != null; b = b.parentBox) {
					c = b.css.background_color;
					if (c != null) {
						break;
					}
				}
			}
			if (c == null) {
				c = css.color;
			}
			// The resolved colour is stored so later paints skip the lookup.
			css.border_top_color = c;
			if (c != CSSAttribs.COLOR_TRANSPARENT) {
				// Styles 148 and 149 are drawn by CSSUtil at the full border width.
				if (css.border_top_style == 148 ||
						css.border_top_style == 149) {
					g.setColor(c);
					CSSUtil.drawStyledLine(g,
							x, y, x + w - 1, y,
							css.border_top_style,
							css.border_top_width);
				} else {
					// Top and left are shaded the opposite way from bottom and right, so styles
					// 154 and 155 look mirrored.
					if (css.border_top_style == 154) {
						c = makeDark(c);
					} else if (css.border_top_style == 155) {
						c = makeBright(c);
					}
					g.setColor(c);
					for (int i = 0; i < css.border_top_width; i++) {
						g.drawLine(x, y + i, x + w - 1, y + i);
					}
				}
			}
		}
		if (isBottom && (y + h) > r.y &&
				(y + h - css.border_bottom_width) < (r.y + r.height)) {
			c = css.border_bottom_color;
			if (c == null && (css.border_bottom_style == 154 ||
					css.border_bottom_style == 155)) {
				for (CSSBox b = this; b != null; b = b.parentBox) {
					c = b.css.background_color;
					if (c != null) {
						break;
					}
				}
			}
			if (c == null) {
				c = css.color;
			}
			css.border_bottom_color = c;
			if (c != CSSAttribs.COLOR_TRANSPARENT) {
				if (css.border_bottom_style == 148 ||
						css.border_bottom_style == 149) {
					g.setColor(c);
					int yy = y + h - css.border_bottom_width;
					CSSUtil.drawStyledLine(g,
							x, yy, x + w - 1, yy,
							css.border_bottom_style,
							css.border_bottom_width);
				} else {
					if (css.border_bottom_style == 154) {
						c = makeBright(c);
					} else if (css.border_bottom_style == 155) {
						c = makeDark(c);
					}
					g.setColor(c);
					for (int i = css.border_bottom_width; i > 0; i--) {
						g.drawLine(x, y + h - i, x + w - 1, y + h - i);
					}
				}
			}
		}
		if (isLeft) {
			c = css.border_left_color;
			if (c == null && (css.border_left_style == 154 ||
					css.border_left_style == 155)) {
				for (CSSBox b = this; b != null; b = b.parentBox) {
					c = b.css.background_color;
					if (c != null) {
						break;
					}
				}
			}
			if (c == null) {
				c = css.color;
			}
			css.border_left_color = c;
			if (c != CSSAttribs.COLOR_TRANSPARENT) {
				if (css.border_left_style == 148 ||
						css.border_left_style == 149) {
					g.setColor(c);
					CSSUtil.drawStyledLine(g,
							x, y, x, y + h - 1,
							css.border_left_style,
							css.border_left_width);
				} else {
					if (css.border_left_style == 154) {
						c = makeDark(c);
					} else if (css.border_left_style == 155) {
						c = makeBright(c);
					}
					g.setColor(c);
					int n = css.border_left_width; // number of lines to draw
					int y1 = y;
					int y2 = y + h;
					// Keep the drawn lines within n pixels of the clip rectangle, so very tall
					// boxes don't draw far outside the repainted area.
					if (y1 < r.y - n) {
						y1 = r.y - n;
					}
					if (y2 > r.y + r.height + n) {
						y2 = r.y + r.height + n;
					}
					int v1 = 0, v2 = 0, dv1 = 0, dv2 = 0; // bevel the corners
					if (isTop) {
						// This is the corner bevel in 16.16 fixed point: line i is shortened by i
						// * top width / n pixels. For example, a top width of 3 and n = 2 give
						// steps of 1.5, so the lines start 0 and 1 pixel lower.
						dv1 = (css.border_top_width << 16) / n;
					}
					if (isBottom) {
						dv2 = (css.border_bottom_width << 16) / n;
					}
					for (int i = 0; i < n; i++) {
						g.drawLine(x + i, y1 + (v1 >> 16), x + i, y2 - (v2 >> 16) - 1);
						v1 += dv1;
						v2 += dv2;
					}
				}
			}
		}
		if (isRight) {
			c = css.border_right_color;
			if (c == null && (css.border_right_style == 154 ||
					css.border_right_style == 155)) {
				for (CSSBox b = this; b != null; b = b.parentBox) {
					c = b.css.background_color;
					if (c != null) {
						break;
					}
				}
			}
			if (c == null) {
				c = css.color;
			}
			css.border_right_color = c;
			if (c != CSSAttribs.COLOR_TRANSPARENT) {
				if (css.border_right_style == 148 ||
						css.border_right_style == 149) {
					g.setColor(c);
					int xx = x + w - 1 - css.border_right_width;
					CSSUtil.drawStyledLine(g,
							xx, y, xx, y + h - 1,
							css.border_right_style,
							css.border_right_width);
				} else {
					if (css.border_right_style == 154) {
						c = makeBright(c);
					} else if (css.border_right_style == 155) {
						c = makeDark(c);
					}
					g.setColor(c);
					int n = css.border_right_width; // number of lines to draw
					int y1 = y;
					int y2 = y + h;
					if (y1 < r.y - n) {
						y1 = r.y - n;
					}
					if (y2 > r.y + r.height + n) {
						y2 = r.y + r.height + n;
					}
					int v1 = 0, v2 = 0, dv1 = 0, dv2 = 0; // bevel the corners
					if (isTop) {
						dv1 = (css.border_top_width << 16) / n;
					}
					if (isBottom) {
						dv2 = (css.border_bottom_width << 16) / n;
					}
					for (int i = 0; i < n; i++) {
						g.drawLine(x + w - i - 1, y1 + (v1 >> 16), x + w - i - 1, y2 - (v2 >> 16) - 1);
						v1 += dv1;
						v2 += dv2;
					}
				}
			}
		}
	}

	/**
     * Makes a color darker.
     * @param c Color
     * @return Color
     */
	private final Color makeDark(Color c) {
		// darker() cannot visibly shade black, and white is mapped to gray as well so the shading
		// still shows.
		if (c.equals(Color.black)) {
			return Color.gray;
		}
		if (c.equals(Color.white)) {
			return Color.gray;
		}
		return c.darker();
	}

	/**
     * Makes a color brighter.
     * @param c Color
     * @return Color
     */
	private final Color makeBright(Color c) {
		int r = c.getRed(), g = c.getGreen(), b = c.getBlue();
		if (r == 0 && g == 0 && b == 0) {
			// Pure black and white get a fixed light gray, as makeDark does with gray.
			return Color.lightGray;
		}
		if (r == 255 && g == 255 && b == 255) {
			return Color.lightGray;
		}
		// normal case
		int rr = (r << 1) + r >> 1;
		int gg = (g << 1) + g >> 1;
		int bb = (b << 1) + b >> 1;
		if (rr > 255) {
			rr = 255;
		}
		if (gg > 255) {
			gg = 255;
		}
		if (bb > 255) {
			bb = 255;
		}
		// The channels come out unchanged only when each is 0 or already 255, since pure black and
		// white returned early. Zero channels are then lifted to 128 so the result still differs;
		// for example (255, 0, 0) becomes (255, 128, 128), and (255, 255, 0) becomes white.
		if (rr == r && gg == g && bb == b) {
			if (bb == 0) {
				bb += 128;
				if (rr == 255 && gg == 255) {
					bb += 127;
				}
			}
			if (rr == 0) {
				rr += 128;
			}
			if (gg == 0) {
				gg += 128;
			}
		}
		return new Color(rr, gg, bb);
	}


}
