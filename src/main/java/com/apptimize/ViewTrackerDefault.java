package com.apptimize;

public class ViewTrackerDefault extends BaseController {
    public ViewTrackerDefault(Visitor visitor) {
        super(visitor, null);
        handler = new ViewHandler(this);
    }
}
