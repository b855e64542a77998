/*
 * Maps ProjectInfo fields and stage numbers to the Chinese labels shown for projects. Each stage
 * lookup returns an empty string for a number it has no case for.
 */
package com.melderio.yingxia.util;

import com.melderio.yingxia.bean.ProjectInfo;

public class ProjectStrings {

    public static String getPartyName(ProjectInfo project) {
        String name = "";
        // Shows the other side of the deal: a user on party "a" sees party B's name, and any other
        // my_party value, not only "b", sees party A's name.
        if (project.getMy_party().equals("a")) {
            name += "乙方:" + project.getPartyb_user().getName();
        } else {
            name += "甲方:" + project.getPartya_user().getName();
        }
        return name;
    }

    public static String[] getStageNames() {
        // Index 0 is the all-stages label, so indexes 1 to 5 line up with the stage numbers
        // getStageName accepts.
        return new String[]{"全部", "设计", "研发", "生产", "测试", "结项"};
    }

    // Stages: 1 design, 2 development, 3 production, 4 testing, 5 finished.
    public static String getStageName(int stage) {
        String stageName = "";
        switch (stage) {
            case 1:
                stageName = "设计";
                break;
            case 2:
                stageName = "研发";
                break;
            case 3:
                stageName = "生产";
                break;
            case 4:
                stageName = "测试";
                break;
            case 5:
                stageName = "结项";
                break;
        }
        return stageName;
    }

    /**
     * Only stages 1 to 4 have prompts. Each prompt names the stage that follows, and the stage-4
     * prompt ends the project outright. Stage 5 or any other number gives an empty string.
     */
    public static String getStageReviewPrompt(int stage){
        String text = "";
        switch (stage){
            case 1:
                text = "设计阶段是否通过验收？确定后进入研发阶段";
                break;
            case 2:
                text = "研发阶段是否通过验收？确定后进入生产阶段";
                break;
            case 3:
                text = "生产阶段是否通过验收？确定后进入测试阶段";
                break;
            case 4:
                text = "项目是否通过验收？确定后直接结项";
                break;
        }
        return text;
    }

    public static String getStatusText(ProjectInfo project) {
        String statusText = "";
        // An unaccepted project reads as awaiting agreement whatever its stage.
        // ActivityNavigator.openProject uses the same accepted == 0 test to pick the info screen.
        if (project.getAccepted() == 0) {
            statusText = "等待同意";
        } else {
            switch (project.getStage()) {
                case 1:
                    statusText = "设计中";
                    break;
                case 2:
                    statusText = "研发中";
                    break;
                case 3:
                    statusText = "生产中";
                    break;
                case 4:
                    statusText = "测试中";
                    break;
                case 5:
                    statusText = "已结项";
                    break;
            }
        }
        return statusText;
    }
}
