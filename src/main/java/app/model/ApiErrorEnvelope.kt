package app.model

/** 后端错误响应 { error } */
data class ApiErrorEnvelope(val error: ApiError?)
