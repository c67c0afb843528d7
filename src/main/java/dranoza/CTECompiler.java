package dranoza;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

/**
 * CTE Compiler
 */
public class CTECompiler
{
    private Stage thisStage;
    private CTEMain mainCont;
    @FXML private Label statusLabel;
    @FXML private TextArea outputLabel;
    @FXML private ImageView imageView;
    private ImageViewSprite imageAnim;
    @FXML private Button dismissButton;
    private final StringBuilder stringBuilder = new StringBuilder();
    
    /**
     * Dismiss stays disabled until the compile thread reports completion. The thread starts last,
     * after every field it reads has been set.
     */
    protected void prepare(Stage thisStage, String[] args, CTEMain mainControl)
    {
        this.thisStage = thisStage;
        
        this.mainCont = mainControl;
        
        // Ensure the Dismiss button is disabled
        dismissButton.setDisable(true);
        
        // Add current text to the builder
        stringBuilder.append(outputLabel.getText());
        
        imageAnim = new ImageViewSprite(
                imageView,
                new Image("/dranoza/resources/gfx/GearAnim.png"),
                6, 6,
                6 * 6,
                96, 96,
                24.0f);
        
        // Start the animation
        imageAnim.start();
        
        // Start the compiler
        new Thread(new Compile(args)).start();
    }
    
    @FXML
    protected void dismiss(ActionEvent event)
    {
        // Stop the animation
        imageAnim.stop();
        
        // Close the window
        thisStage.close();
    }
    
    /**
     * Runs off the FX thread, so every UI change is posted through Platform.runLater.
     */
    private class Compile implements Runnable
    {
        private final String[] args;
        
        private Compile(String[] args)
        {
            this.args = args;
        }

        @Override
        public void run()
        {
            // Run compiler
            String line;
            // args[0] is the executable and the remaining entries are its arguments.
            ProcessBuilder pb = new ProcessBuilder(args);
            
            // Merge error stream into output stream
            pb.redirectErrorStream(true);
            
            // Start compile process
            try
            {
                String finalLine;
                
                // Start the program
                Process process = pb.start();
                
                // Obtain stream; it and the program's input are closed however reading ends
                try(BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    OutputStream input = process.getOutputStream())
                {
                    // Stays empty if the process prints nothing, which gives an "Error" status.
                    finalLine = "";
                    
                    // Iterate each line from the program and
                    // write it to the system console and the GUI
                    while((line = br.readLine()) != null)
                    {
                        System.out.println(line);
                        
                        finalLine = line;
                        
                        // Copied into a final local so the anonymous Runnable can capture this line's
                        // value.
                        final String appendLine = line;
                        
                        Platform.runLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // runLater tasks run in submission order, so lines appear in the order
                                // they were read.
                                stringBuilder.append("\n" + appendLine);
                                outputLabel.setText(stringBuilder.toString());
                            }
                        });
                    }
                    
                    // Wait for the program to end
                    process.waitFor();
                }
                finally
                {
                    // Ends the program if reading failed; does nothing once it has exited
                    process.destroy();
                }
                
                // The result is judged only by whether the last output line starts with
                // "SUCCESS!". The process exit code is not read.
                final String finishLine = finalLine;
                
                // Update for completion
                Platform.runLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Allow the dismiss button to be clicked
                        dismissButton.setDisable(false);
                        
                        // Change the status label
                        statusLabel.setText(finishLine.startsWith("SUCCESS!") ? "Complete" : "Error");
                    }
                });
            }
            catch(IOException | InterruptedException e)
            {
                // Run Error popup on GUI thread
                Platform.runLater(new Runnable()
                {
                  // On a start or read failure the animation is stopped and the window closed
                  // here, because Dismiss would still be disabled.
                  @Override
                  public void run()
                  {
                      // Stop loading animation
                      imageAnim.stop();

                      // Close the Compiler window, will close any compiler error messages
                      thisStage.close();

                      mainCont.popError("CStExe encountered the following error:\n" + e.getMessage());
                  }
                });
            }
        }
    }      
}
