/*
 * Controller for a message dialog. Its prepare methods store the stage and fill in the text, so
 * one of them must be called before dismiss closes that stage.
 */
package dranoza;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

/**
 * CTE Error Messages
 */
public class CTEMessage
{
    private Stage thisStage;
    @FXML private Label messageTitle;
    @FXML private TextArea messageLabel;
    
    /**
     * Sets only the message body and leaves the title label as loaded.
     */
    protected void prepare(String message, Stage thisStage)
    {
        // Just message
        this.thisStage = thisStage;
        messageLabel.setText(message);        
    }
    
    protected void prepare(String title, String message, Stage thisStage)
    {
        // Title and message
        this.thisStage = thisStage;
        
        messageTitle.setText(title);
        messageLabel.setText(message);        
    }
    
    @FXML
    protected void dismiss(ActionEvent event)
    {
        // Close the window
        thisStage.close();
    }
}
