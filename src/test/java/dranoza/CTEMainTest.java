/*
 * Runs the whole JavaFX program from tests and checks the windows it builds and the executables it
 * produces. The toolkit starts once, and each test writes a C# source to a fresh temporary folder
 * and opens Main into a new Stage. Every read or change of a control goes through fx, which queues
 * the work on the FX thread and waits for its result. Native GTK file choosers are answered from
 * the test thread with xdotool while the FX task that opened them stays blocked. Built files are
 * checked by reading the PE subsystem field of the output.
 */
package dranoza;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the windows as the program builds them: Main.start, the FXML views and their buttons,
 * and CompileCS.exe from the classes folder.
 */
public class CTEMainTest
{
    /**
     * JUnit makes a new folder for each test, so the sources, icons and outputs of one test never
     * meet another's.
     */
    @TempDir Path dir;
    private Path source;
    private Stage main;
    
    @BeforeAll
    static void startToolkit()
    {
        // Platform.startup throws if the toolkit is already running, so it runs once for the
        // class, not before each test.
        Platform.startup(() -> {});
        
        // Quit closes the last window, which would otherwise end the toolkit for the other tests
        Platform.setImplicitExit(false);
    }
    
    @BeforeEach
    void startMain() throws Exception
    {
        // The class is Demo.Hello with a Main method, which is why the tests enter "Demo.Hello" as
        // the class name.
        source = Files.writeString(dir.resolve("Hello.cs"), "namespace Demo { class Hello { static void Main() { System.Console.WriteLine(\"Hi\"); } } }");
        // Stages must be made and shown on the FX thread, so Main.start runs inside fx as well.
        main = fx(() -> { Stage stage = new Stage(); new Main().start(stage); return stage; });
    }
    
    @AfterEach
    void closeWindows() throws Exception
    {
        // Hiding a window removes it from Window.getWindows, so the list is copied before it is
        // walked.
        fx(() -> { new ArrayList<>(Window.getWindows()).forEach(Window::hide); return null; });
    }
    
    @Test
    void startOpensTheMainWindow() throws Exception
    {
        assertEquals("CStExe", fx(main::getTitle));
        // The main window is expected to carry six icons, and its banner image must have loaded
        // without error.
        assertEquals(6, fx(() -> main.getIcons().size()));
        assertFalse(fx(() -> ((ImageView)node(main, "cstexeBanner")).getImage().isError()));
    }
    
    @Test
    void browseButtonsFillTheirFields() throws Exception
    {
        // Each row holds a button id, the chooser title that xdotool searches for, the field id
        // and the path to pick. The C# file and the icon already exist, but Out.exe does not.
        String[][] choosers = { { "csFileButton", "Select a C# file", "csFilePath", source.toString() },
                                { "outputFileButton", "Select an output file", "outputFilePath", dir.resolve("Out.exe").toString() },
                                { "iconFileButton", "Select an icon file", "iconFilePath", Files.createFile(dir.resolve("Art.ico")).toString() } };
        
        for(String[] chooser : choosers)
        {
            // Cancel leaves the field as it was, a pick fills it
            browse(chooser[0], chooser[1], null);
            // The fields start empty, so after a cancel they still read "".
            assertEquals("", text(main, chooser[2]));
            browse(chooser[0], chooser[1], chooser[3]);
            assertEquals(chooser[3], text(main, chooser[2]));
        }
    }
    
    @Test
    void generateNamesTheFirstWrongEntry() throws Exception
    {
        // An empty text file serves both as a C# file that is not valid and as an icon that is not
        // valid.
        Path text = Files.writeString(dir.resolve("Notes.txt"), "");
        String cs = source.toString();
        String exe = dir.resolve("Out.exe").toString();
        // Each row holds the C# path, output, icon, class name and a piece of the expected
        // message. From the fourth row on, the rows fill every required field and break just one,
        // so each message shows which check comes first.
        String[][] entries = { { "", "", "", "", "You must enter a valid C# file" },
                               { cs, "", "", "", "You must enter a valid output file path" },
                               { cs, exe, "", "", "You must enter a class name" },
                               { dir.resolve("Missing.cs").toString(), exe, "", "Demo.Hello", "does not exist" },
                               { text.toString(), exe, "", "Demo.Hello", "Invalid input file" },
                               { cs, dir.resolve("Out.bin").toString(), "", "Demo.Hello", "should end with .exe" },
                               { cs, exe, "", "Demo.Hello.Main", "Invalid main class" },
                               { cs, dir.resolve("Out%.exe").toString(), "", "Demo.Hello", "Invalid characters" },
                               { cs, exe, dir.resolve("Missing.ico").toString(), "Demo.Hello", "icon file does not exist" },
                               { cs, exe, text.toString(), "Demo.Hello", "icon, .ico, file is invalid" } };
        
        for(String[] entry : entries)
        {
            fill(entry[0], entry[1], entry[2], entry[3], false);
            Stage error = fx(() -> generate("Error"));
            String message = text(error, "messageLabel");
            assertTrue(message.contains(entry[4]), message);
            
            fx(() -> { button(error, "Dismiss").fire(); return null; });
            assertFalse(fx(error::isShowing));
        }
        // No entry in the table gets as far as opening the Compiler window.
        assertNull(fx(() -> window("Compiler")));
    }
    
    @Test
    void generateCompilesWithTheHelper() throws Exception
    {
        // The icon is read from the test resources beside this class.
        Path icon = Path.of(getClass().getResource("blank.ico").toURI());
        // The body holds a syntax error, so the compiler reports an "error CS" code.
        Path bad = Files.writeString(dir.resolve("Bad.cs"), "namespace Demo { class Hello { static void Main() { oops } } }");
        
        // Console with an icon, windowed without one; the PE subsystem is 3 for console, 2 for windows
        fill(source.toString(), dir.resolve("Console.exe").toString(), icon.toString(), "Demo.Hello", true);
        assertEquals("Complete", text(compile(() -> generate("Compiler")), "statusLabel"));
        assertEquals(3, subsystem(dir.resolve("Console.exe")));
        
        fill(source.toString(), dir.resolve("Windowed.exe").toString(), "", "Demo.Hello", false);
        assertEquals("Complete", text(compile(() -> generate("Compiler")), "statusLabel"));
        assertEquals(2, subsystem(dir.resolve("Windowed.exe")));
        
        fill(bad.toString(), dir.resolve("Bad.exe").toString(), "", "Demo.Hello", false);
        Stage compiler = compile(() -> generate("Compiler"));
        assertEquals("Error", text(compiler, "statusLabel"));
        assertTrue(text(compiler, "outputLabel").contains("error CS"));
        // A failed build leaves no executable behind.
        assertFalse(Files.exists(dir.resolve("Bad.exe")));
    }
    
    @Test
    void overwriteAsksBeforeCompiling() throws Exception
    {
        // The content "old" shows later whether the file was left alone or replaced.
        Path exe = Files.writeString(dir.resolve("Old.exe"), "old");
        fill(source.toString(), exe.toString(), "", "Demo.Hello", true);
        
        // Cancel builds nothing
        Stage overwrite = fx(() -> generate("Overwrite"));
        // The message names only the file name, not the full path.
        assertTrue(text(overwrite, "messageLabel").startsWith("Old.exe already exists"));
        fx(() -> { button(overwrite, "Cancel").fire(); return null; });
        assertFalse(fx(overwrite::isShowing));
        assertNull(fx(() -> window("Compiler")));
        assertEquals("old", Files.readString(exe));
        
        // OK compiles over it
        Stage again = fx(() -> generate("Overwrite"));
        // OK is pressed and the Compiler window is looked up in one FX task, so the window is
        // found right after it opens.
        Stage compiler = compile(() -> { button(again, "OK").fire(); return window("Compiler"); });
        assertEquals("Complete", text(compiler, "statusLabel"));
        assertEquals(3, subsystem(exe));
    }
    
    @Test
    void aboutShowsTheVersion() throws Exception
    {
        Stage about = fx(() -> { button(main, "About").fire(); return window("About CStExe"); });
        assertEquals("1.0", text(about, "appVersion"));
        assertFalse(fx(() -> ((ImageView)node(about, "aboutBanner")).getImage().isError()));
        
        fx(() -> { button(about, "Dismiss").fire(); return null; });
        assertFalse(fx(about::isShowing));
    }
    
    @Test
    void quitClosesTheMainWindow() throws Exception
    {
        fx(() -> { button(main, "Quit").fire(); return null; });
        assertFalse(fx(main::isShowing));
    }
    
    /**
     * Opens the Compiler window, checks that Dismiss is held until the helper ends and that the gear
     * moves until Dismiss stops it, then dismisses it.
     */
    private Stage compile(Callable<Stage> open) throws Exception
    {
        // The helper may end at once, so Dismiss is read as the window opens
        Stage compiler = fx(() -> { Stage stage = open.call(); assertTrue(node(stage, "dismissButton").isDisabled()); return stage; });
        // Both nodes are read later through fx inside waitFor, so the checks run on the FX thread.
        Button dismiss = fx(() -> (Button)node(compiler, "dismissButton"));
        ImageView gear = fx(() -> (ImageView)node(compiler, "imageView"));
        
        // This waits up to 30 seconds for the helper to end and enable Dismiss.
        waitFor(() -> !dismiss.isDisabled());
        
        Rectangle2D shown = fx(gear::getViewport);
        // The viewport keeps changing after the helper ends, which shows the gear sprite is still
        // animating.
        waitFor(() -> !gear.getViewport().equals(shown));
        // Firing and reading in one FX task leaves no gap for another frame step between them.
        Rectangle2D stopped = fx(() -> { dismiss.fire(); return gear.getViewport(); });
        Thread.sleep(300);
        // After 300 ms the viewport is unchanged, so Dismiss stopped the animation.
        assertEquals(stopped, fx(gear::getViewport));
        assertFalse(fx(compiler::isShowing));
        return compiler;
    }
    
    /**
     * Answers the chooser that the button opens, through its GTK dialog: the path, or Cancel when
     * null.
     */
    private void browse(String buttonId, String title, String path) throws Exception
    {
        // The chooser blocks the button's task until it is answered
        FutureTask<Void> chooser = new FutureTask<>(() -> { ((Button)node(main, buttonId)).fire(); return null; });
        // The task is queued with runLater rather than fx, because fx would block this thread
        // until the dialog closed, and nothing would be left to answer it.
        Platform.runLater(chooser);
        
        // Finds the chooser by its title, waits until it is visible and then focuses it, so the
        // keys below reach it.
        xdotool("search", "--sync", "--onlyvisible", "--name", title, "windowfocus", "--sync");
        if(path == null)
        {
            // Escape cancels the chooser, so it returns no file.
            xdotool("key", "Escape");
        }
        else
        {
            // ctrl+l opens GTK's location entry so a full path can be typed.
            xdotool("key", "ctrl+l");
            // GTK takes the typed path only once it has looked it up
            xdotool("type", path);
            Thread.sleep(1000);
            xdotool("key", "Return");
        }
        // Waits for fire to return after the dialog closes. An exception from the handler comes
        // back here as an ExecutionException.
        chooser.get(20, TimeUnit.SECONDS);
    }
    
    private void fill(String cs, String output, String icon, String mainClass, boolean console) throws Exception
    {
        // All five inputs are set in one FX task, before Generate is pressed.
        fx(() ->
        {
            ((TextInputControl)node(main, "csFilePath")).setText(cs);
            ((TextInputControl)node(main, "outputFilePath")).setText(output);
            ((TextInputControl)node(main, "iconFilePath")).setText(icon);
            ((TextInputControl)node(main, "className")).setText(mainClass);
            ((CheckBox)node(main, "consoleCheck")).setSelected(console);
            return null;
        });
    }
    
    /**
     * Presses Generate and returns the window it opened with that title; on the FX thread.
     */
    private Stage generate(String title)
    {
        // This runs on the FX thread, and the window is looked up as soon as fire returns.
        button(main, "Generate").fire();
        return window(title);
    }
    
    private static int subsystem(Path exe) throws Exception
    {
        // PE header fields are little-endian.
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(exe)).order(ByteOrder.LITTLE_ENDIAN);
        // Every DOS or PE executable begins with "MZ".
        assertArrayEquals(new byte[] { 'M', 'Z' }, new byte[] { bytes.get(0), bytes.get(1) });
        // The int at 0x3C gives the offset of the PE signature, and the subsystem short sits 0x5C
        // bytes past it. For example, a header at 0x80 gives a read at 0xDC.
        return bytes.getShort(bytes.getInt(0x3C) + 0x5C);
    }
    
    private static String text(Stage stage, String id) throws Exception
    {
        return fx(() ->
        {
            Node node = node(stage, id);
            // Labels and buttons are Labeled, so anything else must be a text field or area; any
            // other node type throws ClassCastException.
            return (node instanceof Labeled) ? ((Labeled)node).getText() : ((TextInputControl)node).getText();
        });
    }
    
    private static Node node(Stage stage, String id)
    {
        // The lookup uses the fx:id with a "#" selector and gives null when no node matches.
        return stage.getScene().lookup("#" + id);
    }
    
    private static Button button(Stage stage, String text)
    {
        // get throws NoSuchElementException when no button has that text, so a missing button
        // fails the test.
        return stage.getScene().getRoot().lookupAll(".button").stream()
                .map(Button.class::cast).filter(b -> text.equals(b.getText())).findFirst().get();
    }
    
    private static Stage window(String title)
    {
        // This gives null when no window has the title, which the tests use to prove a window
        // never opened.
        return Window.getWindows().stream().filter(Stage.class::isInstance).map(Stage.class::cast)
                .filter(s -> title.equals(s.getTitle())).findFirst().orElse(null);
    }
    
    private static <T> T fx(Callable<T> task) throws Exception
    {
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        // The wait throws TimeoutException after 20 seconds. An assertion that fails inside the
        // task comes back as an ExecutionException.
        return future.get(20, TimeUnit.SECONDS);
    }
    
    private static void waitFor(Callable<Boolean> condition) throws Exception
    {
        // Polls every 50 ms and fails once 30 seconds have passed.
        long end = System.currentTimeMillis() + 30000;
        while(!fx(condition))
        {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }
    
    private static void xdotool(String... args) throws Exception
    {
        List<String> command = new ArrayList<>(List.of("xdotool"));
        command.addAll(List.of(args));
        // inheritIO sends xdotool's output to the test log.
        Process process = new ProcessBuilder(command).inheritIO().start();
        assertTrue(process.waitFor(20, TimeUnit.SECONDS), "xdotool did not finish");
        // A nonzero exit means xdotool failed, for example when no window matched the search.
        assertEquals(0, process.exitValue());
    }
}
