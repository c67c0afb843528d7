/*
 * Controller for the overwrite confirmation. prepare stores the stage and the main controller and
 * puts the file name into the question. okay closes the dialog and then calls startGenerator on
 * that controller, while cancel only closes it, so nothing is generated.
 */
package dranoza;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

/**
 * CTE Overwrite
 */
public class CTEOverwrite
{
    private Stage thisStage;
    private CTEMain mainCont;
    @FXML private TextArea messageLabel;

    /**
     * mainController must not be null, because okay calls it.
     */
    protected void prepare(Stage thisStage, String fileName, CTEMain mainController)
    {               
        this.thisStage = thisStage;
        this.mainCont = mainController;
        
        // Set the window message
        messageLabel.setText(fileName + " already exists, do you wish to overwrite this file?");
    }
    
    @FXML
    protected void okay(ActionEvent event)
    {
        // Close the overwrite window
        thisStage.close();
        
        // Start the compilation process
        mainCont.startGenerator();
    }
    
    @FXML
    protected void cancel(ActionEvent event)
    {
        // Close the window
        thisStage.close();        
    }
}
