package dranoza;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Controller for the main window. It remembers the last chosen directories and opens every modal
 * dialog.
 */
public class CTEMain
{
    public static final float VERSION = 1.0f;
    /**
     * Checked only against the file-name part of the output path, never the directory part.
     */
    private static final String invalidChars = "'/\\*?:|\"<>%!";
    
    private Stage primaryStage;
    @FXML private ImageView cstexeBanner;
    @FXML private TextField csFilePath;
    @FXML private TextField outputFilePath;
    @FXML private TextField iconFilePath;
    @FXML private TextField className;
    @FXML private Button csFileButton;
    @FXML private Button outputFileButton;
    @FXML private Button iconFileButton;
    @FXML private CheckBox consoleCheck;
    private File csDir;
    private File exeDir;    
    private File iconDir;
    /**
     * The same six icons are applied to every dialog stage opened from here.
     */
    private final List<Image> icons;
    
    {
        // Empty file locations
        csDir = new File("");
        // Each directory is replaced by the parent of the last file picked with its chooser.
        exeDir = new File("");
        iconDir = new File("");
        
        // Create icons
        icons = new ArrayList<>();
        icons.add(new Image("/dranoza/resources/gfx/CStExeIcon_16.png"));
        icons.add(new Image("/dranoza/resources/gfx/CStExeIcon_24.png"));
        icons.add(new Image("/dranoza/resources/gfx/CStExeIcon_32.png"));
        icons.add(new Image("/dranoza/resources/gfx/CStExeIcon_48.png"));
        icons.add(new Image("/dranoza/resources/gfx/CStExeIcon_64.png"));
        icons.add(new Image("/dranoza/resources/gfx/CStExeIcon_96.png"));
    }
    
    /**
     * Called by Main after the FXML load.
     */
    protected void prepare(Stage primaryStage)
    {
        this.primaryStage = primaryStage;
        
        // Set the banner image
        cstexeBanner.setImage(new Image("/dranoza/resources/gfx/CStExeBanner.png"));
    }
    
    @FXML
    protected void browseForCSFile(ActionEvent event)
    {
        FileChooser fc;
        File file;
        
        fc = new FileChooser();

        fc.setTitle("Select a C# file");
        
        // The exists check skips a remembered directory that has since been removed.
        if(csDir.exists()) { fc.setInitialDirectory(csDir); }
        
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("C# Script", "*.cs"));
        
        // Returns null on cancel, which leaves the field and directory unchanged.
        file = fc.showOpenDialog(this.primaryStage);
        
        if(file != null)
        {
            // Update the last directory
            csDir = file.getParentFile();
            
            // Update the field
            csFilePath.setText(file.getPath());
        }
    }
    
    @FXML
    protected void browseForOutputFile(ActionEvent event)
    {
        FileChooser fc;
        File file;
        
        fc = new FileChooser();

        fc.setTitle("Select an output file");
        
        if(exeDir.exists()) { fc.setInitialDirectory(exeDir); }
        
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Windows Executable", "*.exe"));
        
        file = fc.showSaveDialog(this.primaryStage);
        
        if(file != null)
        {
            // Update the last directory
            exeDir = file.getParentFile();
            
            // Update the field
            outputFilePath.setText(file.getPath());
        }
    }
    
    @FXML
    protected void browseForIconFile(ActionEvent event)
    {
        FileChooser fc;
        File file;
        
        fc = new FileChooser();

        fc.setTitle("Select an icon file");
        
        if(iconDir.exists()) { fc.setInitialDirectory(iconDir); }
        
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Icon", "*.ico"));
        
        file = fc.showOpenDialog(this.primaryStage);
        
        if(file != null)
        {
            // Update the last directory
            iconDir = file.getParentFile();
            
            // Update the field
            iconFilePath.setText(file.getPath());
        }        
    }
    
    /**
     * Checks run in this order: filled fields, source exists, .cs suffix, .exe suffix, class name,
     * output-name characters, then overwrite confirmation. Only the first failure is reported.
     */
    @FXML
    protected void generate(ActionEvent event)
    {
        int pIndex;
        
        // Check if all fields are filled
        if((!csFilePath.getText().isEmpty()) && (!outputFilePath.getText().isEmpty()) && (!className.getText().isEmpty()))
        {
            // Check if the source file exists
            if(new File(csFilePath.getText()).exists())
            {
                // Check if the source file ends in .cs
                if(csFilePath.getText().toLowerCase().endsWith(".cs"))
                {
                    // Check if the output file ends in .exe
                    if(outputFilePath.getText().toLowerCase().endsWith(".exe"))
                    {
                        // Check for a valid class name
                        pIndex = className.getText().indexOf(".");
                      
                        // Requires exactly one dot that is neither first nor last. "Ns.Cls" passes
                        // (dot at 2, length 6). ".Cls", "Ns." and "A.B.C" fail.
                        if((pIndex > 0) && (pIndex < (className.getText().length() - 1)) && (className.getText().lastIndexOf(".") == pIndex))
                        {
                            boolean invalidOutputName = false;
                            
                            // Create a File representation of the supplied output file path
                            File outputFile = new File(outputFilePath.getText());
                            
                            // Check the output filename for invalid characters
                            for(int i = 0; i < invalidChars.length(); i++)
                            {
                                // Check if the output filename contains the current invalid character
                                if(outputFile.getName().indexOf(Character.toString(invalidChars.charAt(i))) >= 0)
                                {
                                    // Supplied output filename contains invalid characters
                                    invalidOutputName = true;
                                    break;
                                }
                            }
                            
                            // Ensure a valid output filename
                            if(!invalidOutputName)
                            {
                                // Check if the supplied output file already exists
                                if(!new File(outputFilePath.getText()).exists())
                                {
                                    // Start generator
                                    startGenerator();
                                }
                                else
                                {
                                    // Supplied output file already exists, prompt the user
                                    // for confirmation to overwrite the supplied file
                                    try
                                    {
                                        // Create a new stage
                                        Stage dialogStage = new Stage(StageStyle.DECORATED);
                                        VBox mainPane;

                                        // Load interface definition from FXML
                                        FXMLLoader loader = new FXMLLoader(Main.class.getResource("/dranoza/resources/fxml/cteOverwrite.fxml"));
                                        // The FXML root must be a VBox. Anything else throws
                                        // ClassCastException, which the catch below reports on the
                                        // console.
                                        mainPane = loader.load();

                                        // Get the controller and prepare the dialog
                                        ((CTEOverwrite)loader.getController()).prepare(dialogStage, new File(outputFilePath.getText()).getName(), this);

                                        // Create a new scene with the new interface
                                        Scene scene = new Scene(mainPane);
                                        scene.getStylesheets().add(Main.class.getResource("/dranoza/resources/fxml/CStExeTheme.css").toExternalForm());
                                        dialogStage.setScene(scene);
                                        dialogStage.getIcons().addAll(icons);

                                        // Set the window title
                                        dialogStage.setTitle("Overwrite");

                                        // Center the message window over the main window
                                        centerWindow(dialogStage, mainPane, primaryStage);

                                        // Initialize the stage with the primary stage and modality so this
                                        // window remains on top and does not lose focus
                                        dialogStage.initOwner(primaryStage);
                                        // Owner and modality must be set before show(). Setting
                                        // them on a visible stage throws IllegalStateException.
                                        dialogStage.initModality(Modality.APPLICATION_MODAL);

                                        // Disable maximize of the window
                                        dialogStage.setResizable(false);

                                        // display the stage
                                        dialogStage.show();
                                    }
                                    catch(Exception e)
                                    {
                                        System.out.println("Unable to display overwrite dialog due to the following error:");
                                        System.out.println(e.getMessage());
                                    }                                
                                }                                                    
                            }
                            else
                            {
                                // Display a dialog explaining that the supplied output filename contained
                                // invalid characters.  The following characters are invalid:  '/\*?:|"<>%!
                                popError("Invalid characters in the output filename.  The following characters are invalid:\n" + invalidChars);
                            }
                        }
                        else { popError("Invalid main class.  The main class should be in the format Namespace.ClassName"); }                  
                    }
                    else { popError("Invalid output file.  The output file should end with .exe"); }                
                }
                else { popError("Invalid input file."); }
            }
            else { popError("Input C# file does not exist!"); }            
        }
        else
        {
            // Display a dialog box explaining what is wrong with the entry fields
            String err;

            // Only the first empty field is named, checked in this order.
            if(csFilePath.getText().isEmpty())
            {
                err = "You must enter a valid C# file to process.";
            }
            else if(outputFilePath.getText().isEmpty())
            {
                err = "You must enter a valid output file path.";
            }
            else
            {
                err = "You must enter a class name in the Namespace.Class format.";
            }

            popError(err);
        }
    }
    
    @FXML
    protected void about(ActionEvent event)
    {
        try
        {
            // Create a new stage
            Stage dialogStage = new Stage(StageStyle.DECORATED);
            VBox mainPane;
            
            // Load interface definition from FXML
            FXMLLoader loader = new FXMLLoader(Main.class.getResource("/dranoza/resources/fxml/cteAbout.fxml"));
            mainPane = loader.load();
            
            // Get the controller and prepare the dialog
            ((CTEAbout)loader.getController()).prepare(dialogStage);
            
            // Create a new scene with the new interface
            Scene scene = new Scene(mainPane);
            scene.getStylesheets().add(Main.class.getResource("/dranoza/resources/fxml/CStExeTheme.css").toExternalForm());
            dialogStage.setScene(scene);
            dialogStage.getIcons().addAll(icons);
            
            // Set the window title
            dialogStage.setTitle("About CStExe");
            
            // Center the message window over the main window
            centerWindow(dialogStage, mainPane, primaryStage);
            
            // Initialize the stage with the primary stage and modality so this
            // window remains on top and does not lose focus
            dialogStage.initOwner(primaryStage);
            dialogStage.initModality(Modality.APPLICATION_MODAL);
            
            // Disable maximize of the window
            dialogStage.setResizable(false);
            
            // display the stage
            dialogStage.show();
        }
        catch(Exception e)
        {
            System.out.println("Unable to display About window due to the following error:");
            System.out.println(e.getMessage());
        }
    }
    
    @FXML
    protected void quit(ActionEvent event)
    {
        // Close application via Close operation
        primaryStage.close();
    }
    
    /**
     * The given title goes into the dialog's title label. The window title is set to "Error"
     * regardless.
     */
    protected void popMsg(String title, String message)
    {
        try
        {
            // Create a new stage
            Stage dialogStage = new Stage(StageStyle.DECORATED);
            VBox mainPane;
            
            // Load interface definition from FXML
            FXMLLoader loader = new FXMLLoader(Main.class.getResource("/dranoza/resources/fxml/cteMessage.fxml"));
            mainPane = loader.load();
            
            // Get the controller and prepare the dialog
            ((CTEMessage)loader.getController()).prepare(title, message, dialogStage);
            
            // Create a new scene with the new interface
            Scene scene = new Scene(mainPane);
            scene.getStylesheets().add(Main.class.getResource("/dranoza/resources/fxml/CStExeTheme.css").toExternalForm());
            dialogStage.setScene(scene);
            dialogStage.getIcons().addAll(icons);
            
            // Set the window title
            dialogStage.setTitle("Error");
            
            // Center the message window over the main window
            centerWindow(dialogStage, mainPane, primaryStage);
            
            // Initialize the stage with the primary stage and modality so this
            // window remains on top and does not lose focus
            dialogStage.initOwner(primaryStage);
            dialogStage.initModality(Modality.APPLICATION_MODAL);
            
            // Disable maximize of the window
            dialogStage.setResizable(false);
            
            // display the stage
            dialogStage.show();            
        }
        catch(Exception e)
        {
            System.out.println("Encountered Message:  " + message);
            System.out.println("Unable to display message window due to the following error:");
            System.out.println(e.getMessage());            
        }
    }
    
    /**
     * Shows the message with the title label as defined in the FXML. CTECompiler calls this from
     * the FX thread.
     */
    protected void popError(String errorMessage)
    {
        try
        {
            // Create a new stage
            Stage dialogStage = new Stage(StageStyle.DECORATED);
            VBox mainPane;
            
            // Load interface definition from FXML
            FXMLLoader loader = new FXMLLoader(Main.class.getResource("/dranoza/resources/fxml/cteMessage.fxml"));
            mainPane = loader.load();
            
            // Get the controller and prepare the dialog
            ((CTEMessage)loader.getController()).prepare(errorMessage, dialogStage);
            
            // Create a new scene with the new interface
            Scene scene = new Scene(mainPane);
            scene.getStylesheets().add(Main.class.getResource("/dranoza/resources/fxml/CStExeTheme.css").toExternalForm());
            dialogStage.setScene(scene);
            dialogStage.getIcons().addAll(icons);
            
            // Set the window title
            dialogStage.setTitle("Error");
            
            // Center the message window over the main window
            centerWindow(dialogStage, mainPane, primaryStage);
            
            // Initialize the stage with the primary stage and modality so this
            // window remains on top and does not lose focus
            dialogStage.initOwner(primaryStage);
            dialogStage.initModality(Modality.APPLICATION_MODAL);
            
            // Disable maximize of the window
            dialogStage.setResizable(false);
            
            // display the stage
            dialogStage.show();            
        }
        catch(Exception e)
        {
            // If the dialog cannot be built, the message is written to the console instead.
            System.out.println("Encountered Error:  " + errorMessage);
            System.out.println("Unable to display error message due to the following error:");
            System.out.println(e.getMessage());            
        }        
    }
    
    /**
     * CTECompiler.prepare starts the compile thread before this window is shown.
     */
    private void popCompileWindow(String[] args)
    {
        try
        {
            // Create a new stage
            Stage dialogStage = new Stage(StageStyle.DECORATED);
            VBox mainPane;
            
            // Load interface definition from FXML
            FXMLLoader loader = new FXMLLoader(Main.class.getResource("/dranoza/resources/fxml/cteCompiler.fxml"));
            mainPane = loader.load();
            
            // Get the controller and prepare the dialog
            ((CTECompiler)loader.getController()).prepare(dialogStage, args, this);
            
            // Create a new scene with the new interface
            Scene scene = new Scene(mainPane);
            scene.getStylesheets().add(Main.class.getResource("/dranoza/resources/fxml/CStExeTheme.css").toExternalForm());
            dialogStage.setScene(scene);
            dialogStage.getIcons().addAll(icons);
            
            // Set the window title
            dialogStage.setTitle("Compiler");
            
            // Center the message window over the main window
            centerWindow(dialogStage, mainPane, primaryStage);
            
            // Initialize the stage with the primary stage and modality so this
            // window remains on top and does not lose focus
            dialogStage.initOwner(primaryStage);
            dialogStage.initModality(Modality.APPLICATION_MODAL);
            
            // Disable maximize of the window
            dialogStage.setResizable(false);
            
            // display the stage
            dialogStage.show();            
        }
        catch(Exception e)
        {
            System.out.println("Unable to display compiler window due to the following error:");
            System.out.println(e.getMessage());            
        }            
    }
    
    /**
     * Centers the window's preferred size over centerStage, then clamps it to the default screen's
     * display mode with its origin at 0,0. Example: owner x=100, width 600 and pref width 400 give
     * x = 300 + 100 - 200 = 200.
     */
    protected void centerWindow(Stage window, Pane root, Stage centerStage)
    {
        // Get the video mode from the default graphics device
        GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        int width = gd.getDisplayMode().getWidth();
        int height = gd.getDisplayMode().getHeight();

        // Get the X and Y coordinates of the center of the stage
        // pass as a parameter to display the dialog
        double x = (centerStage.getWidth() / 2) + centerStage.getX() - (root.getPrefWidth() / 2);
        double y = (centerStage.getHeight() / 2) + centerStage.getY() - (root.getPrefHeight() / 2);
        
        // Check boundaries
        if(x < 0.0d)
        {
            // Set to left edge of screen
            x = 0.0d;
        }
        else if((x + root.getPrefWidth()) > width)
        {
            // X position is beyond right edge of screen, so
            // adjust to the right edge of the screen
            x = width - root.getPrefWidth();
        }
        // A pane taller than the screen that starts below the top gets a negative y from the else
        // branch. For example, height 768 and pref height 800 give y = -32. The same holds for x.
        if(y < 0.0d)
        {
            // Set to top edge of screen
            y = 0.0d;
        }
        else if((y + root.getPrefHeight()) > height)
        {
            // Y position is beyond the bottom edge of the screen, so
            // adjust to the bottom of the screen
            y = height - root.getPrefHeight();
        }

        // Display the dialog centered
        window.setX(x);
        window.setY(y);
    }
    
    /**
     * Locates CompileCS.exe and opens the compile window. Arguments: exe path, source, output,
     * class name, compiler directory, console flag "1"/"0", and the icon path only when one is
     * given.
     */
    protected void startGenerator()
    {
        File cwd;
        String[] args;
        boolean error = false;         
        
        // Obtain current directory
        cwd = null;            

        try
        {
            // Attempt to get the project jar directory
            // to run the Main from a project build
            cwd = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        }
        catch(Exception e)
        {
            // The class loader can be used to obtain directory location
            // when running from within an IDE

            try
            {
                // getResource(".") returns null when no directory root is found, and the resulting
                // NullPointerException is caught.
                cwd = new File(ClassLoader.getSystemClassLoader().getResource(".").getPath());
            }
            catch(NullPointerException nE)
            {
                // No location could be determined
                error = true;
            }        
        }

        // Attempt to run the compiler
        if(!error)
        {
            // Verify location of this application by checking
            // the last part of the path string
            if(cwd.getPath().endsWith("DranoZa.jar"))
            {
                // Compiler is in the same directory
                cwd = new File(cwd.getParent(), "CompileCS.exe");
            }
            else
            {
                // Running from within an IDE
                cwd = new File(cwd, "CompileCS.exe");
            }

            // Create the arguments
            args = null;

            // Check for an icon file
            if(!iconFilePath.getText().isEmpty())
            {
                // Verify it exists and is an .ico file
                if(new File(iconFilePath.getText()).exists())
                {
                    // Check if icon file has a valid extension
                    if(iconFilePath.getText().toLowerCase().endsWith(".ico"))
                    {
                        // Icon file exists and is valid so include it in the arguments
                        args = new String[] { cwd.getPath(),
                                               csFilePath.getText(),
                                               outputFilePath.getText(),
                                               className.getText(),
                                               cwd.getParent(),
                                               consoleCheck.isSelected() ? "1" : "0",
                                               iconFilePath.getText() };                            
                    }
                    else
                    {
                        error = true;
                        popError("The supplied icon, .ico, file is invalid.");
                    }                        
                }
                else
                {
                    // Icon file does not exist
                    error = true;
                    popError("The supplied icon file does not exist!");
                }
            }
            else
            {
                // No icon was supplied
                args = new String[] { cwd.getPath(),
                                           csFilePath.getText(),
                                           outputFilePath.getText(),
                                           className.getText(),
                                           cwd.getParent(),
                                           consoleCheck.isSelected() ? "1" : "0" };                
            }

            if(!error)
            {
                // Open compile window
                popCompileWindow(args);
            }
        }
        else
        {
            // Handle lack of working directory error
            popError("Unable to locate compiler.");
        }
    }
}
