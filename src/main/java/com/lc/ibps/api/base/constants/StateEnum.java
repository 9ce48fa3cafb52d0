/*
 * Lists the result states the provider reports, each pairing a numeric code with a message text.
 * Codes are grouped by area: 200 and 300 for success and warning, 600xxx for system errors, 610xxx
 * for forms, 620xxx for business objects and 630xxx for data templates. Texts that hold %s are
 * patterns that callers fill with String.format, as the BO helper does with
 * ERROR_FORM_BO_NOT_EXIST.
 */
package com.lc.ibps.api.base.constants;

/** Result states: a unique int code and a Chinese text (format pattern where a value goes in). */
public enum StateEnum {
	SUCCESS(200, "成功"),
	WARN(300, "警告"),
	ERROR(600000, "系统错误"),
	ERROR_INPUT_PARAMETER(600001, "输入参数错误"),
	ERROR_CUSTOM_PARAMS_EMPTY_SET_REQUEST(600002, "自定义参数为空，请传入请求参数"),
	ERROR_DISRUPTORENGIN_NULL(600003, "异步处理引擎不存在"),
	ERROR_DATA_TEMPLATE_SYNC(600004, "数据模板同步数据失败"),
	ERROR_FORM(610000, "表单操作失败"),
	ERROR_FORM_DESIGN(610001, "表单设计操作失败"),
	ERROR_FORM_PASS_IN_FORMKEY_VALUE(610002, "请传入表单key值"),
	ERROR_FORM_TYPE_NOT_SUPPORTED_RM(610003, "表单【%s】的类型不支持删除数据"),
	ERROR_FORM_TYPE_NOT_SUPPORTED_SAVE(610004, "表单【%s】的类型不支持保存数据"),
	ERROR_FORM_BO(620000, "业务对象操作失败"),
	ERROR_FORM_BO_SAVE_TYPE_NULL(620001, "业务对象保存类型为空"),
	ERROR_FORM_BO_TABLE_ALREADY_EXISTS(620002, "表【%s】已经存在"),
	ERROR_FORM_EXTERNAL_DATA_SHEET_NOT_EXIST(620003, "外部数据表【%s】不存在"),
	ERROR_FORM_MARK_QUERY_BUSINESS_OBJECTS(620004, "根据表单标识【%s】查询业务对象失败"),
	ERROR_FORM_BO_DATA_NULL(620005, "业务对象数据为空"),
	ERROR_FORM_BO_NOT_EXIST(620006, "业务对象【%s】不存在"),
	ERROR_FORM_DATATPL(630000, "数据模板操作失败"),
	ERROR_FORM_TEMPLATE_KEY_INVALID(630001, "数据模板key【%s】无效"),
	ERROR_FORM_TEMPLATE_NO_RELEVANT_DATA_INFORMATION_FOUND(630002, "未找到相关数据信息"),
	ERROR_FORM_DATATPL_KEY_ALREADY_EXISTS(630003, "数据模板key【%s】已经存在"),
	ERROR_FORM_DATA_IS_EXPORTING(630004, "数据正在导出，请稍后再试"),
	ERROR_FORM_DATA_IS_EXPORTING_GLOBAL_EXCEEDED_VALUE(630005, "导出任务数已超过全局上限%s，请稍后再试"),
	/**
	 * Takes two arguments in order: first the global limit, then the per-template limit.
	 */
	ERROR_FORM_DATA_IS_EXPORTING_TPL_EXCEEDED_VALUE(630006, "导出任务数已超过上限（全局%s，单个数据模板%s），请稍后再试"),
	ERROR_FORM_DATATPL_DIALOG_BUTTON_APPEND_DATA_NOT_EMPTY(630007, "追加数据不能为空"),
	ERROR_FORM_DATATPL_DIALOG_BUTTON_APPEND_MAPPING_DATA_NOT_EMPTY(630008, "追加数据的映射数据不能为空"),
	ERROR_FORM_DATATPL_DIALOG_BUTTON_NO_EXIST(630009, "对话框按钮【%s(%s)】不存在");

	/**
	 * No two constants share a code, so a code identifies exactly one state.
	 */
	private final int code;
	private final String text;

	StateEnum(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}
}
