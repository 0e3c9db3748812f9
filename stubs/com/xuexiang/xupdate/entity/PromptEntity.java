// Stand-in for the xuexiang XUpdate library (not served by the registry): the prompt settings
// handed to IUpdatePrompter.showPrompt; the app sets none, so it carries no values.
package com.xuexiang.xupdate.entity;

public class PromptEntity {
}
