// Stand-in for the vendor's update service: told which button of the update dialog was pressed.
package com.umeng.update;

public interface UmengDialogButtonListener {
    void onClick(int status);
}
