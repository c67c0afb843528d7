package dranoza;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Main
 */
public class Main extends Application
{
    
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args)
    {
        launch(args);
    }

    /**
     * Builds the main window. Any failure is printed and the JVM exits with status 1, since there
     * is no window to report it in.
     */
    @Override
    public void start(Stage primaryStage)
    {
        try
        {
            VBox mainPane;
                        
            // Load interface definition from FXML
            FXMLLoader loader = new FXMLLoader(Main.class.getResource("/dranoza/resources/fxml/cteMain.fxml"));
            mainPane = loader.load();
            
            // Get the controller and prepare the dialog
            ((CTEMain)loader.getController()).prepare(primaryStage);
            
            // Create a new scene with the new interface
            Scene scene = new Scene(mainPane);            
            // Every window loads this same stylesheet, and the same icon set is also built in
            // CTEMain.
            scene.getStylesheets().add(Main.class.getResource("/dranoza/resources/fxml/CStExeTheme.css").toExternalForm());
            primaryStage.setScene(scene);
            
            // Set the icons for the window
            primaryStage.getIcons().addAll(new Image("/dranoza/resources/gfx/CStExeIcon_16.png"),
                                            new Image("/dranoza/resources/gfx/CStExeIcon_24.png"),
                                            new Image("/dranoza/resources/gfx/CStExeIcon_32.png"),
                                            new Image("/dranoza/resources/gfx/CStExeIcon_48.png"),
                                            new Image("/dranoza/resources/gfx/CStExeIcon_64.png"),
                                            new Image("/dranoza/resources/gfx/CStExeIcon_96.png"));
            
            // Set the window title
            primaryStage.setTitle("CStExe");
            
            // Disable maximize of the window
            primaryStage.setResizable(false);
            
            // Display the stage
            primaryStage.show();

        }
        catch(Exception e)
        {
            // Display exception info
            System.out.println("Unable to start C# to Exe due to the following error:");
            System.out.println(e.getMessage());
            
            // Terminate with an error
            System.exit(1);
        }        
    }
}
