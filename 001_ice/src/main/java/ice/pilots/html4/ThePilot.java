/*
 * Implements the HTML page pilot: it reads page content into a DOM, lays it out with CSS for a
 * screen or printer, and hosts scripts that run against the page. Startup in init builds the
 * document, object pool, CSS layout and default event handler. Every new page then goes through
 * clear, which resets these and picks html mode and charset, then parse, which feeds the stream
 * through a DOMBuilder-driven lexer and ends in finalize_parsing. finalize_parsing either expands
 * framesets into child viewports or applies fragment and margin settings, then schedules any meta
 * refresh. The same lexer is reused by document.write while a parse is active. The window script
 * hooks route a few names here and pass the rest to the base class.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.storm.ContentLoader;
import ice.storm.DocPane;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Pilot;
import ice.storm.Scripter;
import ice.storm.StormBase;
import ice.storm.StormPrinter;
import ice.storm.Viewport;
import ice.util.Defs;
import ice.util.ICEException;
import ice.util.alg.HashArray;
import ice.util.alg.ThreadVar;
import ice.util.security.BoxedCode;
import ice.util.security.SecurityKit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventListener;

public class ThePilot extends Pilot {
  /**
   * Per-thread holder of the DOM event now being handled; evalScriptHandlerListeners pushes and
   * restores it, and the window "event" field reads it.
   */
  private static final ThreadVar GLOBAL_EVENT_KEY = ThreadVar.create();

  /**
   * Read and written only under this object's lock, so concurrent dispose calls see one winner.
   */
  private boolean wasDisposed;

  StormData sdata;
  /**
   * Copied from the loader in parse; when true, processFrameset skips loading child frames and
   * fires "childrenReady" instead.
   */
  boolean isFromHistory = false;
  /**
   * Makes processFrameset render each child frame fully rather than through the plain
   * renderViewportContent call.
   */
  boolean isLoadedSynchronously = false;

  private DDocument doc;
  private CSSLayout cssLayout;
  ObjectPool objectPool;
  private ComponentFactory componentFactory;
  FramesetData framesetData;
  private boolean loadSingleOnly = false;

  /**
   * When set, framesets are not expanded, so the page falls back to its normal body handling in
   * finalize_parsing.
   */
  public static final boolean viewNoframes = Defs.booleanProperty(
    "ice.pilots.html4.view_noframes");

  /**
   * defaultEncoding comes from the system property, setEncoding or the viewport "encoding"
   * property; encoding is reset to it on each clear and then replaced by any charset in the
   * content type.
   */
  private String defaultEncoding = null, encoding = null;
  /**
   * Listener array rebuilt by DNodeListeners under this object's lock; it outlives a single
   * document.
   */
  Object[] persistentDomListeners;

  /**
   * Non-null only while do_parse runs or while a document.write begun outside parsing is still
   * open; onLayoutEnd and document.write both test it.
   */
  private Lex2 currentLexer;
  /**
   * True only for a lexer created by do_document_write, so do_document_close never finishes the
   * lexer owned by do_parse.
   */
  private boolean lexerShouldFinishOnScriptEnd;

  public void init(String componentToolkitName) {
    super.init(componentToolkitName);
    // Shared storm data must be fetched first, since the document, CSS matcher and layout below
    // are all built from it.
    sdata = StormData.get(getStorm());
    loadSingleOnly = sdata.getLoadSingleOnly();
    // The factory class is found by name from the toolkit name and made reflectively; if that
    // fails the factory stays null and the layout is built for media "none".
    String s = "ice.pilots.html4." + componentToolkitName + ".TheFactory";
    try {
      Object o = Class.forName(s).newInstance();
      componentFactory = (ComponentFactory) o;
    } catch (Exception ex) {
      if (Debug.ex)
        Debug.ex(ex);
    }

    defaultEncoding = Defs.sysProperty(
      "ice.pilots.html4.defaultEncoding");

    doc = DOM.getInstance(sdata).createDDocument(this, true);

    objectPool = new ObjectPool(this);
    String media;
    if (componentFactory == null)
      media = "none";
    else
      media = componentFactory.getMedia();

    cssLayout = createCSSLayout(media, doc);
    // Built last because the handler takes this pilot, which by now has its document and layout.
    defaultEventHandler = new DefaultActionHandler(this);
  }

  /**
   * Check if this document has been disposed of.
   */
  public final boolean isDisposed() {
    synchronized (this) {
      return wasDisposed;
    }
  }

  /**
   * Dispose the pilot. Will in turn dispose the underlying document, the
   * layout and the object pool.
   */
  public void dispose() {
    synchronized (this) {
      // A second call only traces a stack and returns, so teardown below runs once.
      if (wasDisposed) {
        if (Debug.trace)
          Debug.traceStack(
            "Double dispose, please report this to Northwind Labs");
        return;
      }

      wasDisposed = true;
    }

    // Teardown runs outside the lock and in a fixed order: frames first, then the factory, layout,
    // object pool and document, and the base class last.
    FramesetData fd = framesetData;
    if (fd != null)
      fd.dispose();

    framesetData = null;
    persistentDomListeners = null;
    defaultEventHandler = null;
    if (componentFactory != null)
      componentFactory.dispose();

    cssLayout.clear();
    objectPool.dispose();
    doc.clear();
    super.dispose();
  }

  protected CSSLayout createCSSLayout(String media, DDocument doc) {
    CSSMatcher m = new CSSMatcher(media, sdata, doc);
    CSSLayout layout = null;
    // "screen" and "none" both give a plain layout; "print" gives a printer layout except for a
    // frameset document, where null is returned; any other media throws.
    if (media.equals("screen") || media.equals("none")) {
      layout = new CSSLayout(sdata, doc, m);
    } else if (media.equals("print")) {
      if (!doc.isFrameset)
        layout = new ThePrinter(sdata, doc, m);
    } else
      throw new IllegalArgumentException();
    return layout;
  }

  public Dimension getDocumentDimension(Dimension rv) {
    rv.width = cssLayout.getWidth();
    rv.height = cssLayout.getHeight();
    return rv;
  }

  public Dimension getViewDimension(Dimension rv) {
    // With no doc pane yet the caller's Dimension is returned unchanged.
    if (cssLayout.docPane != null) {
      rv.width = cssLayout.docPane.getPaneWidth();
      rv.height = cssLayout.docPane.getPaneHeight();
    }
    return rv;
  }

  public void setEncoding(String enc) {
    defaultEncoding = enc;
  }

  public String getEncoding() {
    return defaultEncoding;
  }

  /**
   * Get an HTTP header value recorded for the page.
   */
  public String getPageInfo(String name) {
    // Header names are stored lowercased with the "_http_" prefix in do_parse and no case folding
    // happens here, so callers must pass a lowercase name.
    return doc.getHttpProperty("_http_" + name);
  }

  public Component createComponent() {
    // A viewport "encoding" property overrides the default for the next page loaded into this
    // component.
    String enc = (String) getViewportProperty("encoding");
    if (enc != null)
      defaultEncoding = enc;

    if (componentFactory != null) {
      DocPaneXml docPane = componentFactory.createDocPane();
      if (docPane != null) {
        // 0 = auto, 1 = always, 2 = never
        int scrollMode = 0;
        String t1 = (String) getViewportProperty("scrolling");
        // Any "scrolling" value other than yes or no, or none at all, keeps auto mode.
        if (t1 != null) {
          if (t1.equalsIgnoreCase("yes")) {
            scrollMode = 1;
          } else if (t1.equalsIgnoreCase("no")) {
            scrollMode = 2;
          }
        }
        docPane.init(scrollMode);
        docPane.bind(this, cssLayout);
        return docPane.getPaneComponent();
      }
    }
    // Null when there is no factory or the factory gives no doc pane.
    return null;
  }

  public StormPrinter createPrinter() {
    // For a frameset document createCSSLayout returns null, so this yields null and there is
    // nothing to print.
    return (StormPrinter) createCSSLayout("print", doc);
  }

  void putBaseUrl(String url) {
    getPilotViewport().setBaseUrl(url);
  }


  /**
   * Check if a given ref can be found in the current document.
   */
  public boolean refExists(String ref) {
    return cssLayout.refExists(ref);
  }

  /**
   * Scroll to ref in the current document.
   */
  public void gotoRef(String ref) {
    DocPane docPane = cssLayout.docPane;
    if (docPane == null)
      return;

    // A null ref scrolls to the top; an unknown ref scrolls only if it is "top" in any case, and
    // otherwise the position is left as is.
    if (ref == null)
      docPane.setScrollPosition(0, 0);
    else {
      int y = cssLayout.getRefPos(ref);
      if (y >= 0)
        docPane.setScrollPosition(0, y);
      else if ("top".equalsIgnoreCase(ref))
        docPane.setScrollPosition(0, 0);
    }
  }

  /**
   * Get the Document object model for this document.
   */
  public final Document getDocument() {
    return getDDocument();
  }

  public DDocument getDDocument() {
    return doc;
  }

  final CSSLayout getCSSLayout() {
    return cssLayout;
  }

  public TheView getView() {
    return cssLayout.theView;
  }

  public DocPane getDocPane() {
    return cssLayout.docPane;
  }

  /**
   * Get any text selected within the context of this document.
   */
  public String getSelectedText() {
    return cssLayout.selection.toString();
  }

  public Search getSearch() {
    return new Search(doc, cssLayout);
  }

  Object doScriptEval(String language, String scriptText,
    String scriptUrl, int startLine) {
    // Empty script text and a language with no scripter both give null with nothing run.
    if (scriptText == null || scriptText.length() == 0) {
      return null;
    }
    Scripter theScripter = getStorm().getScripter(language);
    if (theScripter == null) {
      return null;
    } else {
      return theScripter.eval(getPilotViewport(), scriptText, scriptUrl,
        startLine);
    }
  }

  private boolean doScriptHandlerEval(String scripterName, Object handler,
    DynamicObject event, DynamicObject handlerThis) {
    Scripter theScripter = getStorm().getScripter(scripterName);
    if (theScripter == null) {
      // With no scripter for the name, true is returned so the default action still goes ahead.
      return true;
    } else {
      return theScripter.evalEventHandler(getPilotViewport(), handlerThis,
        handler, event);
    }
  }

  void do_document_write(String str) {
    boolean doStart = false;
    // With no active lexer (the page is no longer parsing) the viewport is cleared and a fresh
    // lexer starts, which this pilot must later finish in do_document_close.
    if (currentLexer == null) {
      getStorm().clearContent("text/html", getViewportId());
      DOMBuilder b = new DOMBuilder(doc, this);
      currentLexer = new Lex2(b);
      lexerShouldFinishOnScriptEnd = true;
      doStart = true;
    }
    currentLexer.appendGeneratedContent(str);
    try {
      // The first call passes true to start the parse; later writes only continue parsing the
      // appended text.
      currentLexer.parse(doStart, false);
    } catch (IOException ex) {
      if (Debug.ex)
        Debug.ex(ex);
    }
  }

  void do_document_close() {
    // Runs only for a lexer begun by document.write, so a close issued during a normal load leaves
    // do_parse's lexer alone.
    if (currentLexer != null && lexerShouldFinishOnScriptEnd) {
      lexerShouldFinishOnScriptEnd = false;
      try {
        currentLexer.parse(false, true);
      } catch (IOException ex) {
        if (Debug.ex) Debug.ex(ex);
      }
      currentLexer = null;
      // Null location, so no fragment scroll is set up; framesets and meta refresh are still
      // handled.
      finalize_parsing(null);
    }
  }

  private void checkLayoutProperties() {
    cssLayout.doImageAnimation = Defs.sysPropertyBoolean(
      "ice.pilots.html4.imageAnimation",
      true);
    try {
      String aa = Defs.sysProperty("ice.pilots.html4.minFontSize");
      if (aa != null) {
        int i = CSSUtil.parseInt(aa);
        // Sizes below 4 are ignored; a value that fails to parse throws into the catch below, and
        // the later properties in this block are then not read.
        if (i >= 4)
          sdata.fontCache.setMinFontSize(i);
      }

      aa = Defs.sysProperty("ice.pilots.html4.baseFontSize");
      if (aa != null) {
        int i = CSSUtil.parseInt(aa);
        if (i >= 4)
          sdata.fontCache.setBaseFontSize(i);
      }

      aa = Defs.sysProperty("ice.pilots.html4.baseFontFamily");
      if (aa != null)
        sdata.fontCache.setBaseFontFamily(aa);

    } catch (NumberFormatException ex) {
    }
  }

  public void refresh() {
    checkLayoutProperties();
    // The document is marked changed before revalidating so the layout rebuilds with the font
    // settings just reloaded.
    doc.mutate();
    cssLayout.validateLayout();
  }

  protected void setZoom(int z) {
    cssLayout.setLayoutZoom(z);
  }

  /**
   * Suspend the pilot by clearing its layout.
   */
  public void suspend() {
    if (cssLayout != null)
      cssLayout.clear();
  }

  /**
   * Resume the pilot by refreshing its layout.
   */
  public void resume() {
    refresh();
  }

  /**
   * A counter, not a flag: clear and parse each add one and take it back in a finally block, so
   * overlapping calls undo only their own increment.
   */
  volatile int noLayoutUpdate;

  /**
   * Clear the contents before new content is parsed.
   */
  public void clear(String contentType) {
    synchronized (this) {
      noLayoutUpdate++;
    }

    try {
      do_clear(contentType);
    } finally {
      synchronized (this) {
        noLayoutUpdate--;
      }
    }
  }

  private void do_clear(String contentType) {
    // Image loading that stopLoading turned off is allowed again for the new page.
    allowedToLoadImages = true;
    FramesetData fd = framesetData;
    if (fd != null) {
      fd.dispose();
    }
    framesetData = null;
    // Event 14 goes to the old body before the layout, pool and document are cleared, so its
    // handlers still see the old content.
    doc.processEvent(14, doc.getDBody());
    cssLayout.clear();
    if (cssLayout.docPane != null)
      cssLayout.docPane.do_clear();
    objectPool.dispose();
    // The pool is replaced, not reused, because dispose has released the old one.
    objectPool = new ObjectPool(this);
    doc.clear();

    if (CSSLayout.forceGC) {
      System.gc();
    }

    String tmp = contentType.toLowerCase();
    if (Debug.trace)
      Debug.trace("contentType ==" + contentType + " tmp == " + tmp);
    // html mode needs "html" after the first character or "unknown" anywhere; "text/html" has
    // "html" at index 5, so it is html, while "text/plain" is not.
    if (tmp.indexOf("html") <= 0 && tmp.indexOf("unknown") < 0) {
      doc.setHtmlMode(false);
    } else {
      doc.setHtmlMode(true);
    }
    encoding = defaultEncoding;
    int charsetIndex = tmp.indexOf("charset");

    // The charset index is found in the lowercased copy, then '=' is found in the original from
    // there; "text/html; charset=UTF-8" gives encoding "UTF-8".
    if (charsetIndex > 0) {
      charsetIndex = contentType.indexOf('=', charsetIndex);
      if (charsetIndex > 0) {
        encoding = contentType.substring(charsetIndex + 1).trim();
      }
    }
    checkLayoutProperties();
    // The title is reset to empty so listeners drop the previous page's title.
    firePropertyChange("title", null, "");
  }

  public void stopImageAnimation() {
    cssLayout.doImageAnimation = false;
  }

  public void stopLoading() {
    allowedToLoadImages = false;
    objectPool.stopImageLoading();
  }

  /**
   * Called when the system is low on memory.
   */
  public void onLowMemory() {
    stopLoading();
  }

  /**
   * Add a persistent dom listener that needs to be transferred
   * to any newly loaded document.
   */
  public void addPersistentDOMEventListener(String type,
    EventListener listener, boolean useCapture) {
    synchronized (this) {
      // Held here rather than on the document so the listeners can be passed on to each newly
      // loaded document.
      persistentDomListeners = DNodeListeners.addEventListener(
        persistentDomListeners, type, useCapture, listener);
    }
  }

  /**
   * Remove a persistent dom listener.
   * Does not affect this document, just the transport across document
   * changes.
   */
  public void removePersistentDOMEventListener(String type,
    EventListener listener, boolean useCapture) {
    synchronized (this) {
      persistentDomListeners = DNodeListeners.removeEventListener(
        persistentDomListeners, type, useCapture, listener);
    }
  }

  DefaultEventHandler defaultEventHandler;

  public DefaultEventHandler getDefaultEventHandler() {
    return defaultEventHandler;
  }

  public void setDefaultEventHandler(DefaultEventHandler handler) {
    // A null handler is rejected, so a live pilot keeps a handler until dispose sets it to null.
    if (handler == null)
      throw new IllegalArgumentException();
    defaultEventHandler = handler;
  }

  public void parse(ContentLoader cl) throws IOException {
    isFromHistory = cl.isFromHistory();
    synchronized (this) {
      noLayoutUpdate++;
    }

    try {
      do_parse(cl);
    } finally {
      synchronized (this) {
        noLayoutUpdate--;
      }
    }

    // Runs after the counter is back down, so the frameset, fragment and refresh work is done with
    // layout updates enabled.
    finalize_parsing(cl.getLocation());
  }

  private void do_parse(ContentLoader cl) throws IOException {
    DOMBuilder b = new DOMBuilder(doc, this);
    Lex2 l = new Lex2(b);
    // Set before parsing so that document.write from scripts in the page appends to this same
    // lexer.
    currentLexer = l;
    doc.cookieSet = cl.getCookieSet();
    // Falls back to the shared cookie set when the loader has none.
    if (doc.cookieSet == null)
      doc.cookieSet = sdata.getCookieSet();
    try {
      int i = 1;
      // Headers are read from index 1 until the first null key or value; each Set-Cookie goes to
      // the cookie store and every other header is stored under "_http_" plus its lowercased name.
      while (true) {
        String key = cl.getHeaderFieldKey(i);
        String val = cl.getHeaderField(i);
        if (key == null || val == null) {
          break;
        }
        if (key.equalsIgnoreCase("set-cookie")) {
          doc.setCookie(val);
        } else {
          doc.setHttpProperty("_http_" + key.toLowerCase(), val);
        }
        i++;
      }

      try {
        String tmp = cl.getRequestProperty("referer");
        if (tmp != null) {
          doc.setHttpProperty("_http_referer", tmp);
        }
      } catch (Throwable ex) {
        // Some loaders do not support reading request properties.
      }

      InputStream in = cl.getInputStream();
      if (in == null)
        throw new IOException("Could not connect to: " + cl.getLocation());
      String url = cl.getLocation();
      if (url != null) {
        firePropertyChange("location", null, url);
      }

      // The charset chosen in do_clear is the starting guess; once parsing ends it is replaced by
      // the encoding the lexer finally used.
      doc.setDefaultCharset(encoding);
      l.setInputStream(in, encoding);
      try {
        l.parse();
        if (Debug.trace) {
          if (doc == null) Debug.trace("do_parse: Document is null");
        }
        if (doc != null) {
          doc.setDefaultCharset(l.getEncoding());
        }
      } catch (OutOfMemoryError ex) {
        // Running out of memory while parsing is turned into an ICEException, and a runtime
        // failure into an IOException, so callers see checked failures.
        throw new ICEException(1, 3, 2);
      } catch (RuntimeException ex) {
        if (Debug.ex) {
          Debug.ex(ex);
        }
        if (Debug.trace) {
          Debug.trace("Do not be scared - this exception is caught!");
        }
        throw new IOException("Parsing problem");
      } catch (IOException ex) {
        throw ex;
      } finally {
        // The stream is closed whether parsing succeeds or fails.
        in.close();
      }
    } finally {
      // Cleared in the outer finally so a later document.write starts a new lexer instead of
      // feeding a finished one.
      currentLexer = null;
    }
  }

  public void parsingDone() {
    // A frameset has no layout of its own, so the end-of-rendering and zero outstanding images
    // events are fired directly.
    if (doc != null && doc.isFrameset) {
      firePropertyChange("contentRendering", null, "end");
      firePropertyChange("outstandingImages", null, "0");
    } else if (doc != null) {
      cssLayout.refresh(true);
    }
  }

  private void finalize_parsing(String url) {
    if (Debug.trace) {
      if (doc == null) Debug.trace("finalize_parsing: Document is null");
    }
    if (doc == null) {
      return;
    }

    // A frameset is expanded only when neither the noframes view nor single-page loading is on;
    // otherwise the body path below runs.
    if (doc.isFrameset && !viewNoframes && !loadSingleOnly) {
      processFrameset();
    } else {
      if (url != null) {
        // For "page.html#sec" the index after '#' is 10 and the ref is "sec"; a trailing '#' gives
        // an index equal to the length and is skipped.
        int tmp = url.indexOf('#') + 1;
        if (tmp > 0 && tmp < url.length()) {
          String ref = url.substring(tmp);
          cssLayout.setWaitForRef(ref);
        }
      }

      String t1 = (String) getViewportProperty("marginwidth"),
        t2 = (String) getViewportProperty("marginheight");

      // The viewport margin properties are copied onto the body, and the document is marked
      // changed so the layout picks them up.
      if (t1 != null || t2 != null) {
        DElement body = doc.getDBody();
        if (body != null) {
          if (t1 != null)
            body.setAttribute(58, t1);
          if (t2 != null)
            body.setAttribute(57, t2);
          doc.mutate();
        }
      }
    } // !doc.isFrameset

    DElement head = doc.getHead();
    if (head == null) {
      return;
    }
    // Look for <meta http-equiv="refresh" content="...">
    for (DNode m = head.getFirstDChild(); m != null; m = m.next) {
      if (m.getNameId() == 57) {
        DElement me = (DElement) m;
        String tmp = me.getAttribute(49);
        if (tmp != null && tmp.equalsIgnoreCase("refresh")) {
          tmp = me.getAttribute(31);
          if (tmp != null)
            setupRefresh(tmp);
        }
      }
    }
  }


  void onLayoutEnd() {
    firePropertyChange("contentRendering", null, "end");
    // Scrollbars are updated only when no lexer is active, so a layout pass during parsing or
    // document.write does not resize them.
    if (currentLexer == null) {
      DElement body = doc.getDBody();
      if (body != null && cssLayout.docPane != null)
        cssLayout.docPane.updateScrollbars(doc.isRTL());
    }
  }

  public void onLoadingDone() {
    firePropertyChange("contentRendering", null, "finished");
    objectPool.fireOutstandingImagesEvent();

    DElement body = doc.getDBody();
    // With a body, event 13 is dispatched on it; otherwise, if frames exist, the frameset onload
    // is sent instead.
    if (body != null)
      doc.processEvent(doc.createDOMEvent(13, body));
    else {
      FramesetData fd = framesetData;
      if (fd != null) {
        fd.sendFramesetOnload();
      }
    }
  }

  // Set to false by stopLoading(), reset to true in clear().
  private boolean allowedToLoadImages = true;

  /**
   * Can images be loaded?
   */
  boolean canLoadImages() {
    return allowedToLoadImages;
  }

  void updateFrameset(DElement e) {
    if (e == null)
      return;

    // Nothing happens unless processFrameset has already built the frame data.
    FramesetData fd = framesetData;
    if (fd == null)
      return;

    int[] colValues, rowValues;
    String str_cols = e.getAttribute(28);
    String str_rows = e.getAttribute(92);
    if (str_cols != null) {
      CoordsList cl = new CoordsList(str_cols);
      colValues = cl.getListOfValues();
    } else {
      // A missing attribute becomes a single entry of 100, the same default processFrameset uses.
      colValues = new int[1];
      colValues[0] = 100;
    }

    if (str_rows != null) {
      CoordsList cl = new CoordsList(str_rows);
      rowValues = cl.getListOfValues();
    } else {
      rowValues = new int[1];
      rowValues[0] = 100;
    }

    fd.updateFramesetInfo(
      e,
      colValues,
      rowValues);
  }

  protected void processFrameset() {
    int i = 0, N = 0;
    // Only the first match is walked; nested elements are reached through the tree walk below.
    NodeList nl = doc.getElementsByTagName("frameset");
    if (nl.getLength() == 0)
      return;
    DNode n;
    String tmp = null;

    FramesetData fd = framesetData;
    if (fd != null) {
      // Any earlier frame data is disposed before new data is built, so old child viewports do not
      // linger.
      fd.dispose();
    }
    fd = new FramesetData(this);

    StormBase storm = getStorm();
    Vector locs = new Vector(), viewports = new Vector();

    boolean isFirstframset = true;
    n = (DNode) nl.item(0);
    DNode top = n;

    do {
      DElement e = (DElement) n;
      // Elements with tag id 34 open a group in the frame data, and elements with tag id 33 become
      // child viewports.
      if (e.tagId == 34) {
        tmp = e.getAttribute(123);
        if (tmp != null) {
          getViewportContainer().addComponentListener(
            new OnresizeListener(e, doc));
        }

        String str_cols = e.getAttribute(28);
        String str_rows = e.getAttribute(92);
        int[] colValues, rowValues;
        int[] colTypes, rowTypes;

        if (str_cols != null) {
          CoordsList cl = new CoordsList(str_cols);
          colValues = cl.getListOfValues();
          colTypes = cl.getListOfTypes();
        } else {
          colValues = new int[1];
          colTypes = new int[1];
          colValues[0] = 100;
          colTypes[0] = 1;

        }

        if (str_rows != null) {
          CoordsList cl = new CoordsList(str_rows);
          rowValues = cl.getListOfValues();
          rowTypes = cl.getListOfTypes();
        } else {
          rowValues = new int[1];
          rowTypes = new int[1];
          rowValues[0] = 100;
          rowTypes[0] = 1;

        }
        FramesDivider framesDivider = null;

        // The first group reached gets no divider; each later one gets a divider component whose
        // drag listeners are added only when attribute 65 is absent or "false".
        if (isFirstframset) {
          // The outermost frameset has no divider.
          isFirstframset = false;
        } else {
          Component cp = cssLayout.docPane.createFramesDividerComponent();
          framesDivider = new FramesDivider(cp);
          String st = e.getAttribute(65);
          if (cp != null &&
            (st == null || st.equalsIgnoreCase("false"))) {
            cp.addMouseListener(framesDivider);
            cp.addMouseMotionListener(framesDivider);
          }
          DElement fs = (DElement) e.getDParent();
          st = fs.getAttribute(43);
          if (st != null) framesDivider.setProperty("frameborder", st);
          st = fs.getAttribute(13);
          if (st != null) framesDivider.setProperty("border", st);
        }

        fd.beginFrameset(e, colValues, colTypes, rowValues, rowTypes,
          framesDivider);
      } else if (e.tagId == 33) {
        String loc = e.getAttribute(102);
        String name = e.getAttribute(63);
        if (loc == null) {
          loc = "";
        }
        if (loc.length() > 0) {
          loc = doc.resolveUrl(loc);
        }
        if (name != null && name.length() == 0) {
          name = null;
        }
        Viewport v = new Viewport(getStorm(), name);
        v.setFrameArrayMember();
        Component comp = cssLayout.docPane.createFramesDividerComponent();
        FramesDivider framesDivider = new FramesDivider(comp);
        // The viewport, its location and its property copies are kept only when the frame data
        // accepts the child.
        if (fd.addFramesetChild(v, framesDivider)) {
          viewports.addElement(v);
          locs.addElement(loc);
          String t = e.getAttribute(97);
          if (t != null) {
            v.setProperty("scrolling", t);
          }
          t = e.getAttribute(58);
          if (t != null) {
            v.setProperty("marginwidth", t);
          }
          t = e.getAttribute(57);
          if (t != null) {
            v.setProperty("marginheight", t);
          }
          DElement fs = (DElement) e.getDParent();
          t = fs.getAttribute(43);
          if (t != null) framesDivider.setProperty("frameborder", t);
          t = fs.getAttribute(13);
          if (t != null) framesDivider.setProperty("border", t);
          t = e.getAttribute(65);
          if (comp != null &&
            (t == null || t.equalsIgnoreCase("false"))) {
            comp.addMouseListener(framesDivider);
            comp.addMouseMotionListener(framesDivider);

          }
        }
      }
      // Pre-order walk: descend only into tag-34 elements with children; otherwise climb while
      // there is no next sibling, ending a group on each tag-34 parent passed, then step to the
      // next sibling, until the walk is back at the first element.
      if (e.tagId == 34 && n.getFirstDChild() != null) {
        n = n.getFirstDChild();
      } else {
        while (n != top && n.next == null) {
          n = n.parent;
          if (n.getNameId() == 34) {
            fd.endFrameset();
          }
        }
        if (n != top) {
          n = n.next;
        }
      }
    } while (n != top);

    Viewport view = getPilotViewport();
    // The pilot's own component is removed and every child viewport is attached to the same
    // container, before frameset data is published and loading begins.
    view.removePilotComponent();
    for (i = 0, N = viewports.size(); i != N; i++) {
      Viewport v = (Viewport) viewports.elementAt(i);
      v.setContainer(view.getContainer());
      view.addChild(v);
    }
    framesetData = fd;

    for (i = 0, N = viewports.size(); i != N; i++) {
      Viewport v = (Viewport) viewports.elementAt(i);
      String loc = (String) locs.elementAt(i);
      // ensuring that the frames are clear
      storm.clearVieportContent("text/html", v);
      if (loc.length() != 0) {
        // When coming from history the child frames are not reloaded here; "childrenReady" is
        // fired once all are attached.
        if (isFromHistory)
          continue;
        ContentLoader cl = getUrlMaster().createLoader(loc);
        cl.setReferer(doc.getBaseUrl());
        if (isLoadedSynchronously)
          storm.renderVieportContentFully(cl, v);
        else
          storm.renderViewportContent(cl, v);
      }
    }
    if (isFromHistory)
      firePropertyChange("viewport", null, "childrenReady");
  }

  /**
   * Decide whether a script handler may run for the given event and node.
   */
  protected boolean allowedToRunHandler(DOMEvent de, DNode node) {
    switch (de.getTypeId()) {
      case 19:
        // Event 19 runs a form element's handler only when that element is the event target, not
        // while the event passes through it.
        if (node instanceof DFormElement && de.getTarget() != node)
          return false;
        break;
      default:
    }
    return true;
  }

  /**
   * Script handler this object is normally the node, except for load and
   * unload events on body and frameset, where it is null.
   */
  protected DynamicObject getScriptHandlerThis(DNode node, DOMEvent domEvent) {
    DynamicObject result = node;
    // Events 13 and 14 on elements with tag id 13 or 34 run with a null this.
    if ((node.tagId == 13 || node.tagId == 34) &&
      (domEvent.typeId == 13 ||
      domEvent.typeId == 14)) {

      result = null;
    }
    return result;
  }

  protected void evalScriptHandlerListeners(DNode node, DOMEvent domEvent,
    Object handler) {
    if (handler != null && allowedToRunHandler(domEvent, node)) {
      final DynamicObject scriptThis = getScriptHandlerThis(node, domEvent);
      // The event is pushed for the handler's thread and restored in finally, so nested handlers
      // leave the outer handler's event in place.
      final DOMEvent old = (DOMEvent) GLOBAL_EVENT_KEY.push(domEvent);
      boolean runDefault;
      try {
        runDefault = doScriptHandlerEval("ECMAScript", handler, domEvent,
          scriptThis);
      } finally {
        GLOBAL_EVENT_KEY.restore(old);
      }

      // For event types 5 and 7 the scripter's result has the opposite meaning, so it is inverted
      // before being used.
      if (domEvent.typeId == 5 ||
        domEvent.typeId == 7) {
        runDefault = !runDefault;
      }

      if (!runDefault) {
        // Stops default actions like setting focus or submitting.
        domEvent.preventDefault();
      }
    }
  }

  public static void addColorDefinition(String name, Color color) {
    CSSUtil.addColorDefinition(name, color);
  }

  public static DStyleSheet getUserStyleSheet(StormBase storm) {
    return CSSManager.getUserStyle(StormData.get(storm));
  }


  protected Object script_createOption(Object args[]) {
    DOptionElement option = (DOptionElement) doc.createElement(63);
    // Missing arguments leave text and value unset; null arguments become empty strings.
    if (args.length >= 1) {
      Object tmp = args[0];
      String text = tmp == null ? "" : tmp.toString();
      option.setText(text);
      if (args.length >= 2) {
        tmp = args[1];
        String value = tmp == null ? "" : tmp.toString();
        option.setValue(value);
      }
    }
    return option;
  }

  protected Object script_createActiveXObject(String resource) {
    // Only this one resource name gives an object, a new document made by the same DOM; any other
    // name gives null.
    if ("Msxml2.DOMDocument".equals(resource)) {
      if (Debug.trace)
        Debug.trace("WindowObj.script_ActiveXObject 2");

      return doc.getDom().createDDocument(this, false);
    }
    return null;
  }

  protected Object script_getDOMImplementation() {
    return doc.getDom();
  }

  public final DynamicObject getDocumentObject() {
    return getDDocument();
  }

  /**
   * Map a window event handler name shared with the body element to its
   * attribute id, or -1 if the name is not one of them.
   */
  private int IE_nameToWinBodySharedAttr(String s) {
    final int Id_onblur = 70,
      Id_onfocus = 74,
      Id_onload = 78,
      Id_onunload = 87;

    int id = 0;
    String expected = null;
    int s_length = s.length();
    // Length picks the candidate and the third character splits the two six-letter names; the
    // exact-match check then follows.
    if (s_length == 6) {
      int c = s.charAt(2);
      if (c == 'b') {
        expected = "onblur";
        id = Id_onblur;
      } else if (c == 'l') {
        expected = "onload";
        id = Id_onload;
      }
    } else if (s_length == 7) {
      expected = "onfocus";
      id = Id_onfocus;
    } else if (s_length == 8) {
      expected = "onunload";
      id = Id_onunload;
    }
    // The reference test is a fast path before equals; a mismatch such as "onblue" resets the id
    // to 0.
    if (expected != null &&
      expected != s && !expected.equals(s)) {
      id = 0;
    }
    // Returns the constant minus one, or -1 on no match; "onload" gives 77, which callers use as
    // the body attribute id.
    return id - 1;
  }

  // Body event handlers set on the window before the body exists.
  HashArray tmpBodyEventHandlers;

  private void tmpStoreBodyEventHandlers(int handlerAttribute, Object value) {
    if (tmpBodyEventHandlers == null) {
      tmpBodyEventHandlers = new HashArray();
    }
    tmpBodyEventHandlers.put(handlerAttribute, value);
  }

  private Object getTmpStoredBodyEventHandlers(int handlerAttribute) {
    HashArray hash = tmpBodyEventHandlers;
    return hash != null ? hash.get(handlerAttribute) : null;
  }

  /**
   * Move the temporarily stored event handlers onto the body.
   */
  void moveToBodyTmpBodyEventHandlers() {
    HashArray hash = tmpBodyEventHandlers;
    // The field is cleared before copying so a second call does nothing and later window writes go
    // straight to the body.
    tmpBodyEventHandlers = null;
    if (hash != null) {
      DElement body = doc.getDBody();
      if (body != null) {
        HashArray.Iterator iter = hash.newIterator();
        iter.start();
        while (!iter.done()) {
          HashArray.Entry attr_entry = iter.entry();
          int attrId = attr_entry.index();
          Object value = attr_entry.value;
          body.setDAttr(attrId, value, false);
          iter.next();
        }
      }
    }
  }

  // Positive ids are fields, negative ids are methods.
  private static final int
    Field_DOMImplementation = 1,
    Field_event = 2,
    Field_pageXOffset = 3,
    Field_pageYOffset = 4,
    Method_ActiveXObject = -1,
    Method_Option = -2;

  public Object getDynamicValueOnWindow(DynamicObject window, String name, DynEnv env) {
    // Negative ids are returned as wrapped methods for a later call, positive ids are read here,
    // and for id 0 the shared window and body handler names are tried before the base class.
    int id = toDynamicId(name);
    if (id < 0) {
      return env.wrapMethod(window, name);
    } else if (id > 0) {
      return getDynamicValueOnWindow(id, env);
    } else {
      int sharedWinBodyAttr = IE_nameToWinBodySharedAttr(name);
      if (sharedWinBodyAttr >= 0) {
        DElement body = doc.getDBody();
        Object result;
        if (body != null) {
          // With a body the body's own slot is read; before it exists the value stored by
          // setDynamicValueOnWindow is returned, or null.
          result = body.getSlot(name, env);
        } else {
          result = getTmpStoredBodyEventHandlers(sharedWinBodyAttr);
        }
        return result;
      }
    }

    return super.getDynamicValueOnWindow(window, name, env);
  }

  public int setDynamicValueOnWindow(DynamicObject window, String name, Object value, DynEnv env) {
    int id = toDynamicId(name);
    if (id < 0) {
      // Method names take 2 and store nothing.
      return 2;
    } else if (id > 0) {
      return setDynamicValueOnWindow(id, value, env);
    } else {
      int sharedWinBodyAttr = IE_nameToWinBodySharedAttr(name);
      if (sharedWinBodyAttr >= 0) {
        DElement body = doc.getDBody();
        if (body != null) {
          // The value is written to the body attribute id from IE_nameToWinBodySharedAttr, so
          // "onload" on the window writes body attribute 77.
          body.setDAttr(sharedWinBodyAttr, value, false);
        } else {
          // Remember the value until the body exists.
          tmpStoreBodyEventHandlers(sharedWinBodyAttr, value);
        }
        // Returns 1 whether the value went to the body or to temporary storage.
        return 1;
      }
    }

    return super.setDynamicValueOnWindow(window, name, value, env);
  }

  public Object execDynamicMethodOnWindow(DynamicObject window, String name,
                                          Object[] args, DynEnv env) {
    int id = toDynamicId(name);
    if (id < 0) {
      // Only the two method ids are handled here; every other name goes to the base class.
      return execDynamicMethodOnWindow(id, args, env);
    }
    return super.execDynamicMethodOnWindow(window, name, args, env);
  }

  private Object getDynamicValueOnWindow(int id, DynEnv env) {
    switch (id) {
      // Only these two fields give a value; any other positive id gives null.
      case Field_DOMImplementation:
        return script_getDOMImplementation();
      case Field_event:
        DOMEvent event = (DOMEvent) GLOBAL_EVENT_KEY.get();
        // May be null outside of event handling.
        return event;
      default:
    }
    return null;
  }

  private int setDynamicValueOnWindow(int key_id, Object value, DynEnv env) {
    return 1;
  }

  private Object execDynamicMethodOnWindow(int key_id, Object[] args, DynEnv env) {
    if (key_id == Method_Option) {
      return script_createOption(args);
    } else if (key_id == Method_ActiveXObject) {
      return script_createActiveXObject(env.toStr(args, 0));
    }
    // An unknown method id gives the environment's void value rather than null.
    return env.wrapVoid();
  }

  private static int toDynamicId(String s) {
    int id = 0;
    String expected = null;
    // Length selects one candidate name, then the exact-match check below keeps or drops its id;
    // "pageZOffset" has no candidate and "events" fails the match, and both give 0.
    switch (s.length()) {
      case 5:
        expected = "event";
        id = Field_event;
        break;
      case 6:
        expected = "Option";
        id = Method_Option;
        break;
      case 11: {
        int c = s.charAt(4);
        if (c == 'X') {
          expected = "pageXOffset";
          id = Field_pageXOffset;
        } else if (c == 'Y') {
          expected = "pageYOffset";
          id = Field_pageYOffset;
        }
      }
      break;
      case 13:
        expected = "ActiveXObject";
        id = Method_ActiveXObject;
        break;
      case 17:
        expected = "DOMImplementation";
        id = Field_DOMImplementation;
        break;
    }
    if (expected != null &&
      expected != s && !expected.equals(s)) {
      id = 0;
    }
    return id;
  }

  static boolean prepareImage(final Image image,
                              final ImageObserver observer) {
    final Toolkit toolkit = Toolkit.getDefaultToolkit();
    // Toolkit.prepareImage runs in a privileged block; -1 for width and height asks for the
    // unscaled image, and the identity test works because the block returns only the two Boolean
    // constants.
    return Boolean.TRUE == SecurityKit.doPrivileged(new BoxedCode() {
      public Object run() {
        boolean b = toolkit.prepareImage(image, -1, -1, observer);
        return b ? Boolean.TRUE : Boolean.FALSE;
      }
    });
  }

  // A snapshot of the form values, populated by getSnapshot
  // these are used by applySnapshot to set the values back
  private static class Snapshot {
    HashArray inputNames;//A hashtable of inputElements
    int scrollPosition;
  }

  /**
   * Keys are the field name for text, hidden, checkbox and textarea, name plus "_" plus value for
   * radio buttons, and name plus "_" plus option index for select options, so option 2 of "size"
   * is "size_2".
   */
  public Object getSnapshot() {
    DDocument doc = (DDocument)getDocument();

    if (doc==null) return null;

    HashArray hash = new HashArray(Defs.NO_SYNCHRONIZATION);
    String name=null,type=null;

    NodeList map = doc.getElementsByTagName("input");
    if (map!=null)
      for (int i=0; i<map.getLength(); i++) {
        DInputElement el=(DInputElement)map.item(i);

        name=el.getName();
        type=el.getType();

        if ((name!=null)&&(type!=null))
          if (type.equals("text")||type.equals("hidden")) {
            hash.put(name,el.getValue());
          } else if (type.equals("checkbox")){
            hash.put(name,new Boolean(el.getChecked()));
            // radio buttons can share a name, so the value attribute is added to the key
          } else if (type.equals("radio")&&(el.getAttribute("value")!=null)){
            hash.put(name+"_"+el.getAttribute("value"),new Boolean(el.getChecked()));
          }
      }

    map = doc.getElementsByTagName("textarea");
    if(map!=null)
      for (int i=0; i<map.getLength(); i++) {
        DTextAreaElement el=(DTextAreaElement)map.item(i);
        name=el.getName();
        if (name!=null) {
          String txt=el.getValue();
          if (txt!=null) {
            hash.put(name,txt);
          }
        }
      }

    map = doc.getElementsByTagName("select");
    if (map!=null)
      for (int i=0; i<map.getLength(); i++) {
        DSelectElement el=(DSelectElement)map.item(i);
        name=el.getName();
        if (name!=null) {
          for (int j=0; j<el.getLength(); j++) {
            DOptionElement opt=(DOptionElement)el.item(j);
            hash.put(name+"_"+j,new Boolean(opt.getSelected()));
          }
        }
      }


    hash.sealObject();
    // An empty snapshot gives null, so a page with no named form fields stores nothing.
    if (hash.isEmpty()) return null;
    Snapshot snap=new Snapshot();
    snap.inputNames=hash;
    snap.scrollPosition=getDocPane().getScrollY();
    return snap;
  }

  public void applySnapshot(Object obj) {
    DDocument doc = (DDocument)getDocument();
    Snapshot snap = (Snapshot) obj;
    HashArray inputNames=snap.inputNames;
    // Fields with no matching key keep their current values; only the stored entries are written
    // back, using the same key scheme as getSnapshot.
    if ((doc==null)||(inputNames==null)) return;
    String name=null,type=null;
    NodeList map = doc.getElementsByTagName("input");
    for (int i=0; i<map.getLength(); i++) {
      DInputElement el=(DInputElement)map.item(i);
      name=el.getName();
      type=el.getType();
      if ((name!=null)&&(type!=null))
        if (type.equals("text")||type.equals("hidden")) {
          String txt=(String)inputNames.get(name);
          if (txt!=null) el.setValue(txt);
        } else if (type.equals("checkbox")){
          Boolean checked=(Boolean)inputNames.get(name);
          if (checked!=null) el.setChecked(checked.booleanValue());
          // radio buttons can share a name, so the value attribute is added to the key
        } else if (type.equals("radio")&&(el.getAttribute("value")!=null)){
          Boolean checked=(Boolean)inputNames.get(name+"_"+el.getAttribute("value"));
          if (checked!=null) el.setChecked(checked.booleanValue());
        }
    }

    map = doc.getElementsByTagName("textarea");
    for (int i=0; i<map.getLength(); i++) {
      DTextAreaElement el=(DTextAreaElement)map.item(i);
      name=el.getName();
      if (name!=null) {
        String txt=(String)inputNames.get(name);
        if (txt!=null) el.setValue(txt);
      }
    }

    map = doc.getElementsByTagName("select");
    for (int i=0; i<map.getLength(); i++) {
      DSelectElement el=(DSelectElement)map.item(i);
      name=el.getName();
      if (name!=null) {
        for (int j=0; j<el.getLength(); j++) {
          DOptionElement opt=(DOptionElement)el.item(j);
          Boolean flag=(Boolean)inputNames.get(name+"_"+j);
          if (flag!=null) {
            opt.setSelected(flag.booleanValue());
          }
        }
      }
    }
    // The scroll position is handed to the layout as a preset rather than scrolled at once.
    cssLayout.setPresetScrollPos(snap.scrollPosition);
  }

  void setupRefresh(String s) {
    int time = 0;
    String loc;

    // The delay is taken from before the first ';', or ',' if there is none; "5; url=page.html"
    // gives delay 5 and leaves " url=page.html".
    int i = s.indexOf(';');
    if (i < 0) {
      i = s.indexOf(',');
    }
    if (i > 0) {
      try {
        time = CSSUtil.parseInt(s.substring(0, i));
      } catch (RuntimeException ex) {
      }
      s = s.substring(i + 1);
    }
    i = s.indexOf('=');
    // A "url=" prefix is removed in any case and with any spacing, and one layer of matching
    // quotes is stripped, or only the opening quote if there is no closing one.
    if (i > 0 &&
      s.substring(0, i).trim().equalsIgnoreCase("url")) {
      s = s.substring(i + 1);
    }
    s = s.trim();
    if (s.length() > 0) {
      int c = s.charAt(0);
      if (c == '\'' || c == '"') {
        int next_quote = s.indexOf(c, 1);
        if (next_quote < 0) {
          s = s.substring(1);
        } else {
          s = s.substring(1, next_quote);
        }
      }
    }
    try {
      // If what is left is a number, it is the delay and the page's own base url is reloaded; "10"
      // gives a reload of the current page after 10000 milliseconds.
      time = CSSUtil.parseInt(s);
      s = "";
      loc = doc.getBaseUrl();
    } catch (RuntimeException ex) {
      loc = doc.resolveUrl(s);
    }
    // When the target does not resolve to a url, it is used only if some scripter claims it as a
    // code location; otherwise no refresh is scheduled.
    if (loc == null) {
      if (null == getStorm().getScripterForCodeLocation(s)) {
        return;
      }
      loc = s;
    }
    // Seconds become milliseconds for the refresh item and its delayed post to the event thread.
    time *= 1000;
    RefreshItem item = new RefreshItem(doc, loc, time);
    item.postToEventThread(time);
  }

}
