/**
 * Declares the dependencies on JavaFX and jSerialComm, and opens the three packages to FXML
 * reflection.
 */
module HARTZ.Bootloader {
    requires javafx.controls;
    requires javafx.fxml;
    requires com.fazecast.jSerialComm;
    opens App to javafx.fxml;
    exports App;
    opens PelmeVo to javafx.fxml;
    exports PelmeVo;
    opens Utils to javafx.fxml;
    exports Utils;
}
