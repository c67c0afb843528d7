/*
 * Controller for the About dialog. prepare must run first: it stores the stage that dismiss closes
 * and fills in the version label and banner image. The gallery handler opens a fixed web address.
 * It uses the desktop browser when BROWSE is supported, and otherwise a platform command chosen
 * from os.name. Any failure is swallowed, so on error the button simply does nothing.
 */
package dranoza;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

/**
 * CTE About
 */
public class CTEAbout
{
    private Stage thisStage;   
    @FXML private ImageView aboutBanner;
    @FXML private Label appVersion;
    
    /**
     * Must be called before the window is shown. It formats CTEMain.VERSION to one decimal place,
     * so 1.0f appears as 1.0.
     */
    protected void prepare(Stage thisStage)
    {
        this.thisStage = thisStage;
        
        // Set program version
        appVersion.setText(String.format("%.1f", CTEMain.VERSION));
        
        // Set the banner image
        aboutBanner.setImage(new Image("/dranoza/resources/gfx/CStExeAboutBanner.png"));        
    }
    
    @FXML
    protected void gallery(ActionEvent event)
    {
        // Desktop.getDesktop throws UnsupportedOperationException where the desktop API is
        // unavailable; the outer catch makes the handler return silently.
        try
        {
            String os;
            URI galleryUri;
            
            // Lower-cased so the substring checks below match regardless of the case the platform
            // reports.
            os = System.getProperty("os.name").toLowerCase();
            galleryUri = URI.create("http://gallery.example");

            // Check if browsing is supported
            if(Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
            {                
                try
                {
                    Desktop.getDesktop().browse(galleryUri);
                }
                catch(IOException e)
                {
                    // Ignored
                }
            }
            else
            {
                try
                {
                    // Fallback matching on substrings of os.name. A name containing none of win,
                    // mac, nix or nux runs no command, and nothing happens.
                    if(os.indexOf("win") >= 0)
                    {
                        // Windows
                        Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + galleryUri);
                    }
                    else if(os.indexOf("mac") >= 0)
                    {
                        // Mac
                        Runtime.getRuntime().exec("open " + galleryUri);
                    }
                    else if((os.indexOf("nix") >= 0) || (os.indexOf("nux") >= 0))
                    {
                        // Unix
                        Runtime.getRuntime().exec("xdg-open " + galleryUri);
                    }
                }
                catch(IOException e)
                {
                    // Ignored
                }                  
            }
        }
        catch(UnsupportedOperationException e)
        {
            // Desktop is not supported on this platform
        }
    }
    
    @FXML
    protected void dismiss(ActionEvent event)
    {
        // Close the window
        thisStage.close();
    }      
}
