/*
 * Tests IgpAdsScreen end to end. The class-level setup builds a headless MicroEmulator device
 * whose app properties come from a static Properties. Each test then loads the suite with init,
 * drives the screen one tick at a time through call, and checks two things: the URL the screen
 * leaves in pendingUrl, and pixels of a 130x130 image painted after every tick. The helpers stack:
 * open is init plus openScreen and eight loading ticks, page is one move plus six settling ticks,
 * and select is a FIRE tick that then takes pendingUrl.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Properties;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.Injected;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs IgpAdsScreen as MicroEmulator runs the MIDlet suite: the classes and /dataIGP come through a
 * MIDletClassLoader (a new one per screen, so the static state starts afresh), and the MIDlet's
 * JAD properties are the ones each test sets. The test ticks and paints as the example MIDlet does.
 */
public class IgpAdsScreenTest {
    /**
     * The codes handleKey and handleGliveKey take; they match the codes the example MIDlet's
     * canvas produces for the same keys.
     */
    static final int UP = 3, LEFT = 5, FIRE = 6, RIGHT = 7, DOWN = 9, EXIT = 26;

    /**
     * Static because the Common subclass created once in emulator reads it on every lookup. init
     * refills it before each load, so a test sees only the keys it passes.
     */
    static final Properties appProperties = new Properties();

    Class<?> screen;
    /**
     * Every paint draws into this one image, so rgb and count always read the frame from the last
     * paint call.
     */
    final Image frame = Image.createImage(130, 130);

    @BeforeClass
    public static void emulator() throws Throwable {
        // The display component is the NoUi one, so no window opens. Resources come from whichever
        // loader init last stored in MIDletResourceLoader.classLoader, so /dataIGP is read from
        // the suite under test.
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent display = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletResourceLoader.classLoader.getResourceAsStream(name);
            }

            // The example MIDlet's run loop never starts here, so the tests read URLs from
            // pendingUrl and never see them through this method.
            public boolean platformRequest(String url) {
                return false;
            }
        };
        J2SEDevice device = new J2SEDevice();
        device.init(context);
        DeviceFactory.setDevice(device);
        // The instance is not stored. Its getAppProperty override answers from appProperties, and
        // that is how the keys each test passes reach the screen.
        new Common(context) {
            public String getAppProperty(String key) {
                return appProperties.getProperty(key);
            }
        };
    }

    /** Loads the MIDlet suite afresh with the given JAD properties and runs init. */
    void init(String... keysAndValues) throws Throwable {
        // Arguments are read as key-value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        appProperties.clear();
        for (int i = 0; i < keysAndValues.length; i += 2)
            appProperties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        MIDletClassLoader loader = new MIDletClassLoader(getClass().getClassLoader());
        loader.configure(new MIDletClassLoaderConfig(), false);
        loader.disableClassPreporcessing(Injected.class);
        loader.disableClassPreporcessing(MIDletThread.class);
        // The relative path resolves against the working directory, so the main classes must
        // already be built under target/classes in the directory the tests run from.
        loader.addURL(new File("target/classes").toURI().toURL());
        MIDletResourceLoader.classLoader = loader;
        screen = loader.loadClass("IgpAdsScreen");
        // The MIDlet is created only to become the current MIDlet and to be passed to init.
        // startApp never runs, so no ticker thread competes with the test's own ticks.
        MIDlet midlet = (MIDlet) loader.loadClass("IgpExampleMIDlet").getDeclaredConstructor().newInstance();
        MIDletBridge.setCurrentMIDlet(midlet);
        call("init", midlet);
    }

    /** init, openScreen and the eight loading ticks: the first item is shown. */
    void open(String... keysAndValues) throws Throwable {
        init(keysAndValues);
        call("openScreen", "", 0);
        // openScreenLoadsInEightTicksWithTheProgressBar shows the first seven ticks still loading
        // and the eighth showing the item.
        for (int i = 0; i < 8; i++)
            assertFalse(tick(0));
    }

    /**
     * Calls a public static method of IgpAdsScreen. A method handle, as plain reflection would
     * define its accessor classes in the MIDlet's class loader, which can't load them.
     */
    Object call(String name, Object... args) throws Throwable {
        // The lookup matches by name only and returns the first public method found, so each name
        // called here must have a single public declaration.
        for (Method m : screen.getMethods())
            if (m.getName().equals(name))
                return MethodHandles.publicLookup().unreflect(m).invokeWithArguments(args);
        throw new NoSuchMethodException(name);
    }

    /** One tick of the IGP screen, then a paint, as the example MIDlet runs them. */
    boolean tick(int key) throws Throwable {
        boolean done = (Boolean) call("handleKey", key);
        call("paint", frame.getGraphics());
        return done;
    }

    boolean gliveTick(int key) throws Throwable {
        boolean done = (Boolean) call("handleGliveKey", key);
        call("paintGlive", frame.getGraphics());
        return done;
    }

    /** Steps to the next or previous item and lets its reload and the arrow animation finish. */
    void page(int key) throws Throwable {
        tick(key);
        // The first tick after a move shows the blue switching band, as
        // leftAndRightWrapAroundAndReloadTheItem checks; six more ticks bring the item back.
        for (int i = 0; i < 6; i++)
            tick(0);
    }

    /** Fire: returns the URL the screen leaves for the game. */
    String select() throws Throwable {
        tick(FIRE);
        return pendingUrl();
    }

    /** Takes the URL left for the game and clears it, as the game does. */
    String pendingUrl() throws Throwable {
        // Clearing the field means the next read returns null unless a later tick sets a URL
        // again, so one select never sees an older URL.
        Field f = screen.getDeclaredField("pendingUrl");
        f.setAccessible(true);
        String url = (String) f.get(null);
        f.set(null, null);
        return url;
    }

    int rgb(int x, int y) {
        int[] px = new int[1];
        frame.getRGB(px, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off so colours compare as 0xRRGGBB.
        return px[0] & 0xffffff;
    }

    /** Counts the pixels of one colour in a rectangle of the last frame. */
    int count(int color, int x, int y, int w, int h) {
        int n = 0;
        for (int j = y; j < y + h; j++)
            for (int i = x; i < x + w; i++)
                if (rgb(i, j) == color)
                    n++;
        return n;
    }

    /** Waits for the half second in which the blinking button is drawn, then paints. */
    void paintLit(String paint) throws Throwable {
        // The loop waits until the clock is between 550 and 900 ms into the current second, inside
        // the 500 to 999 ms half in which the button is drawn. For example, at 567 ms it paints at
        // once, while at 300 ms it sleeps for about 250 ms first. The margins at both ends leave
        // room for the paint call itself.
        while (System.currentTimeMillis() % 1000L < 550L || System.currentTimeMillis() % 1000L > 900L)
            Thread.sleep(10);
        call(paint, frame.getGraphics());
    }

    // ===== jobs =====

    @Test
    public void classicKeysGiveTheItemsInPagingOrder() throws Throwable {
        // The values NO, DEL, 0 and a blank string each drop their item: RF08, ASCR, MBO2 and
        // BUBA. The expected order shows that paging reaches each WN or BS sub-list as one item
        // selecting its first remaining entry, that the operator item comes last, and that paging
        // then wraps to the first item.
        open("URL-BLB2", "http://g.example.com/a", "URL-RF08", "NO", "URL-MBRC", "http://g.example.com/c",
                "URL-PROMO", "http://p.example.com/promo", "URL-OPERATOR", "http://p.example.com/op",
                "URL-WN-ASCR", "DEL", "URL-WN-CSIM", "http://g.example.com/wn1", "URL-WN", "http://p.example.com/wn",
                "URL-BS-MBO2", "0", "URL-BS-BUBA", " ", "URL-BS", "http://p.example.com/bs");
        String[] expected = { "http://g.example.com/a", "http://g.example.com/c", "http://p.example.com/promo",
                "http://g.example.com/wn1", "http://p.example.com/bs", "http://p.example.com/op",
                "http://g.example.com/a" };
        for (String url : expected) {
            assertEquals(url, select());
            page(RIGHT);
        }
    }

    @Test
    public void templateKeysFillTheTemplateAndAddTheVersion() throws Throwable {
        // XXXX in the game template is replaced by each item's number, and the PROMO category
        // number is added to the operator URL as ctg. Because the template is on the publisher
        // host and has no version of its own, every URL gets ver=2.1, including the operator's.
        open("URL-TEMPLATE-GAME", "http://ads.publisher.example/?g=XXXX&l=0", "IGP-VERSION", "2.1",
                "URL-OPERATOR", "http://p.example.com/?op=1",
                "IGP-PROMOS", "BLB2=101;RF08=0;MBRC=103", "IGP-CATEGORIES", "PROMO=7;WN=8;BS=NO;OP=1",
                "IGP-WN", "ASCR=DEL;CSIM=202", "IGP-BS", "MBO2=;BUBA=302");
        String[] expected = { "http://ads.publisher.example/?g=101&l=0", "http://ads.publisher.example/?g=103&l=0",
                "http://p.example.com/?op=1&ctg=7", "http://ads.publisher.example/?g=202&l=0",
                "http://ads.publisher.example/?g=302&l=0", "http://p.example.com/?op=1" };
        for (String url : expected) {
            assertEquals(url + "&ver=2.1", select());
            page(RIGHT);
        }
        // The WN category fills sub-list 0's slot 4; BS=NO leaves sub-list 1 with one entry.
        page(LEFT);
        page(LEFT);
        page(LEFT);
        tick(DOWN);
        assertEquals("http://p.example.com/?op=1&ctg=8&ver=2.1", select());
        page(RIGHT);
        // DOWN on BS, whose sub-list has one entry, keeps the same selection.
        tick(DOWN);
        assertEquals("http://ads.publisher.example/?g=302&l=0&ver=2.1", select());
    }

    @Test
    public void openScreenLoadsInEightTicksWithTheProgressBar() throws Throwable {
        init("URL-BLB2", "http://g.example.com/a");
        call("openScreen", "", 0);
        // Each loading tick counts the red pixels in a strip three rows high and divides by three
        // to get the filled columns. For example, 282 red pixels give 94 columns on the seventh
        // tick.
        int[] filled = new int[7];
        for (int i = 0; i < 7; i++) {
            assertFalse(tick(0));
            filled[i] = count(0xFF0000, 18, 67, 100, 3) / 3;
            assertEquals(0xFFFFFF, rgb(16, 65));
        }
        assertEquals(1, filled[0]);
        assertEquals(94, filled[6]);
        assertTrue(filled[3] > filled[2]);

        assertFalse(tick(0));
        assertEquals(201756, rgb(0, 0));
        assertEquals("http://g.example.com/a", select());
    }

    @Test
    public void leftAndRightWrapAroundAndReloadTheItem() throws Throwable {
        open("URL-BLB2", "http://g.example.com/a", "URL-RF08", "http://g.example.com/b",
                "URL-MBRC", "http://g.example.com/c");
        // LEFT from the first item wraps to the last one, c.
        tick(LEFT);
        // While switching, text 21 is drawn on a blue band.
        assertEquals(0x0000FF, rgb(0, 56));
        for (int i = 0; i < 6; i++)
            tick(0);
        assertEquals("http://g.example.com/c", select());
        page(LEFT);
        assertEquals("http://g.example.com/b", select());
        page(RIGHT);
        page(RIGHT);
        assertEquals("http://g.example.com/a", select());
        page(RIGHT);
        assertEquals("http://g.example.com/b", select());
    }

    @Test
    public void subListUpAndDownMoveTheSelectionAndScroll() throws Throwable {
        open("URL-WN-ASCR", "http://g.example.com/1", "URL-WN-CSIM", "http://g.example.com/2",
                "URL-WN-MIDP", "http://g.example.com/3", "URL-WN-DITW", "http://g.example.com/4",
                "URL-WN", "http://p.example.com/wn");
        tick(UP);
        assertEquals("http://g.example.com/1", select());
        // Five rows do not fit: the down arrow (cyan inside) shows until the last row is selected.
        assertTrue(count(0x00FFFF, 60, 30, 11, 100) > 0);
        // Six DOWN presses from the first of five rows stop on the last row; they don't wrap back
        // to the top.
        for (int i = 0; i < 6; i++)
            tick(DOWN);
        assertEquals("http://p.example.com/wn", select());
        assertEquals(0, count(0x00FFFF, 60, 30, 11, 100));
        tick(UP);
        assertEquals("http://g.example.com/4", select());

        // One row fits: no arrows.
        open("URL-BS-MMN", "http://g.example.com/5");
        assertEquals("http://g.example.com/5", select());
        assertEquals(0, count(0x00FFFF, 60, 30, 11, 100));
    }

    @Test
    public void versionIsAddedOnlyForThePublisherTemplateWithoutItsOwn() throws Throwable {
        // Another host, a template with its own version, a blank version.
        String[][] cases = { { "http://other.example/?g=XXXX", "2.1" },
                { "http://ads.publisher.example/?g=XXXX&VER=1", "2.1" }, { "http://ads.publisher.example/?g=XXXX", " " } };
        for (String[] c : cases) {
            // OP=NO leaves the operator out, and in each case the only item's URL is the template
            // with 5 in place of XXXX and nothing added.
            open("URL-TEMPLATE-GAME", c[0], "IGP-VERSION", c[1], "IGP-PROMOS", "BLB2=5",
                    "URL-OPERATOR", "http://p.example.com/?op=1", "IGP-CATEGORIES", "OP=NO");
            // OP=NO leaves the operator out, so right stays on the only item.
            page(RIGHT);
            assertEquals(c[0].replace("XXXX", "5"), select());
        }
    }

    @Test
    public void exitReleasesAndTheNextTickEndsTheScreen() throws Throwable {
        open("URL-BLB2", "http://g.example.com/a");
        // EXIT returns false on its own tick; only the tick after it reports done.
        assertFalse(tick(EXIT));
        assertTrue(tick(0));

        // No item: done at once, nothing painted.
        init("URL-BLB2", "DEL", "URL-PROMO", "http://p.example.com/promo");
        call("openScreen", "", 0);
        // Filling the frame first lets the count show that paint drew nothing: all 16900 pixels
        // keep 0x123456.
        Graphics g = frame.getGraphics();
        g.setColor(0x123456);
        g.fillRect(0, 0, 130, 130);
        assertTrue(tick(0));
        assertEquals(130 * 130, count(0x123456, 0, 0, 130, 130));
    }

    @Test
    public void gliveLoadsShowsSelectsAndExits() throws Throwable {
        // The spaces around the URL are trimmed in the value that pendingUrl later returns. The
        // ftp URL below ends the screen on its first tick.
        init("URL-GLIVE", " http://live.example.com/ ");
        call("openGliveScreen", "", 0);
        for (int i = 0; i < 7; i++)
            assertFalse(gliveTick(0));
        assertEquals(0, rgb(0, 0));
        assertFalse(gliveTick(0));
        // The GLive button blinks, so the frame is painted during the lit half-second before its
        // colours are checked.
        paintLit("paintGlive");
        assertEquals(39423, rgb(0, 109));
        // The button with text 24 on its orange background.
        assertTrue(count(16737792, 0, 40, 130, 70) > 0);

        assertFalse(gliveTick(FIRE));
        assertEquals("http://live.example.com/", pendingUrl());
        assertFalse(gliveTick(EXIT));
        assertTrue(gliveTick(0));

        init("URL-GLIVE", "ftp://live.example.com/");
        call("openGliveScreen", "", 0);
        assertTrue(gliveTick(0));
    }

    @Test
    public void drawingRecolorsTheBannerAndTheSecondFont() throws Throwable {
        // The Java literal holds a backslash followed by n, which the screen turns into a line
        // break; the promo text then shows as two lines.
        open("URL-PROMO", "http://p.example.com/promo", "URL-OPERATOR", "http://p.example.com/op",
                "URL-PT", "Two\\nlines");
        // The promo category: orange gradient, the promo image as it is, two lines of promo text.
        assertEquals(16756742, rgb(0, 0));
        assertEquals(0xFF3300, rgb(15, 60));
        assertTrue(count(0xFFFFFF, 0, 95, 130, 4) > 0);
        assertEquals(0, count(0xFF0000, 10, 56, 110, 18));

        page(RIGHT);
        // The operator: the banner recoloured to 0x00598B and the title in the red font.
        assertEquals(0x00598B, rgb(15, 60));
        assertTrue(count(0xFF0000, 10, 56, 110, 18) > 0);
        assertEquals(0, count(0x000000, 10, 56, 110, 18));
        // The button blinks on for the second half of each second.
        paintLit("paint");
        // Above 100 red pixels in the bottom band only while the button is lit.
        assertTrue(count(0xFF0000, 0, 100, 130, 30) > 100);
    }
}
