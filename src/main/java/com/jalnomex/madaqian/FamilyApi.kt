/*
 * Wraps a JSON-over-HTTP family sync service. Each public method builds a path and an optional
 * JSON payload, then passes them to request, which does the blocking I/O on Dispatchers.IO. The v1
 * calls identify the caller with an X-User-ID header. The secureRequest calls send the device id
 * and a bearer token as headers. The join, recovery, claim and create calls put the device
 * credentials inside the body instead. A success returns the parsed response object, and every
 * failure, HTTP or transport, comes back as FamilyApiException.
 */
package com.jalnomex.madaqian

import android.os.Build
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class FamilyApi(private val baseUrl: String) {
    /**
     * The path is built at the call site, so a snapshot without "familyID" makes getString throw
     * JSONException before request runs; that error is not wrapped as FamilyApiException.
     */
    suspend fun create(snapshot: JSONObject, userId: String): JSONObject =
        request("POST", "/v1/families/${snapshot.getString("familyID")}/snapshot", userId, snapshot)

    suspend fun update(snapshot: JSONObject, userId: String): JSONObject =
        request("PUT", "/v1/families/${snapshot.getString("familyID")}/snapshot", userId, snapshot)

    suspend fun fetchFamily(familyId: String): JSONObject = request("GET", "/v1/families/$familyId/snapshot")

    suspend fun fetchByInvite(code: String): JSONObject = request("GET", "/v1/invites/$code/snapshot")

    /**
     * Here the credentials travel in the body, not in headers, together with the creator's role,
     * the member id and Build.MODEL as a device label.
     */
    suspend fun secureCreate(snapshot: JSONObject, role: UserRole, memberId: String, credentials: DeviceCredentials): JSONObject {
        val payload = JSONObject().apply {
            put("snapshot", snapshot)
            put("creatorRole", role.wireValue)
            put("memberID", memberId)
            put("deviceID", credentials.deviceId)
            put("deviceSecret", credentials.deviceSecret)
            put("platform", "android")
            put("deviceLabel", Build.MODEL)
        }
        return request("POST", "/v2/families", body = payload)
    }

    suspend fun discover(code: String): JSONObject = request("GET", "/v2/invites/$code")

    /**
     * A null selectedMemberId is stored as JSONObject.NULL so the key is still sent as an explicit
     * null; put with a plain null would drop the key in org.json.
     */
    suspend fun requestJoin(code: String, role: UserRole, selectedMemberId: String?, guardianName: String, credentials: DeviceCredentials): JSONObject {
        val payload = JSONObject().apply {
            put("role", role.wireValue)
            put("selectedMemberID", selectedMemberId ?: JSONObject.NULL)
            put("guardianName", guardianName)
            put("deviceID", credentials.deviceId)
            put("deviceSecret", credentials.deviceSecret)
            put("platform", "android")
            put("deviceLabel", Build.MODEL)
        }
        return request("POST", "/v2/invites/$code/join-requests", body = payload)
    }

    suspend fun requestRecovery(code: String, profileId: String, credentials: DeviceCredentials): JSONObject {
        val payload = JSONObject().apply {
            put("targetProfileID", profileId)
            put("deviceID", credentials.deviceId)
            put("deviceSecret", credentials.deviceSecret)
            put("platform", "android")
            put("deviceLabel", Build.MODEL)
        }
        return request("POST", "/v2/invites/$code/recovery-requests", body = payload)
    }

    /**
     * The family id travels as a query parameter, and the request id as a path segment.
     */
    suspend fun requestStatus(pending: PendingDeviceRequest, credentials: DeviceCredentials): JSONObject =
        secureRequest("GET", "/v2/requests/${pending.id}?familyID=${pending.familyId}", credentials = credentials)

    suspend fun fetchSecure(familyId: String, credentials: DeviceCredentials): JSONObject =
        secureRequest("GET", "/v2/families/$familyId/snapshot", credentials = credentials)

    suspend fun updateSecure(snapshot: JSONObject, credentials: DeviceCredentials): JSONObject =
        secureRequest("PUT", "/v2/families/${snapshot.getString("familyID")}/snapshot", body = snapshot, credentials = credentials)

    suspend fun legacyClaim(familyId: String, memberId: String, credentials: DeviceCredentials): JSONObject {
        val payload = JSONObject().apply {
            put("memberID", memberId)
            put("deviceID", credentials.deviceId)
            put("deviceSecret", credentials.deviceSecret)
            put("platform", "android")
            put("deviceLabel", Build.MODEL)
        }
        return request("POST", "/v2/families/$familyId/legacy-claim", body = payload)
    }

    suspend fun familyRequests(familyId: String, credentials: DeviceCredentials): JSONObject =
        secureRequest("GET", "/v2/families/$familyId/requests", credentials = credentials)

    /**
     * The request type becomes part of the path: type "join" with id "r1" in family "F" gives
     * /v2/families/F/join-requests/r1/respond.
     */
    suspend fun respondToRequest(familyId: String, item: FamilyAccessRequest, approve: Boolean, credentials: DeviceCredentials): JSONObject =
        secureRequest(
            "POST",
            "/v2/families/$familyId/${item.type}-requests/${item.id}/respond",
            credentials = credentials,
            body = JSONObject().put("approve", approve),
        )

    suspend fun security(familyId: String, credentials: DeviceCredentials): JSONObject =
        secureRequest("GET", "/v2/families/$familyId/security", credentials = credentials)

    suspend fun generateRecoveryCode(familyId: String, credentials: DeviceCredentials): JSONObject =
        secureRequest("POST", "/v2/families/$familyId/recovery-code", credentials = credentials)

    suspend fun markRecoveryCardSaved(familyId: String, credentials: DeviceCredentials): JSONObject =
        secureRequest("POST", "/v2/families/$familyId/recovery-card/saved", credentials = credentials)

    suspend fun deleteFamily(familyId: String, code: String, credentials: DeviceCredentials): JSONObject =
        secureRequest("POST", "/v2/families/$familyId/delete", credentials = credentials, body = JSONObject().put("confirmationCode", code))

    suspend fun masterRecover(code: String, recoveryCode: String, credentials: DeviceCredentials): JSONObject {
        val payload = JSONObject().apply {
            put("recoveryCode", recoveryCode)
            put("deviceID", credentials.deviceId)
            put("deviceSecret", credentials.deviceSecret)
            put("platform", "android")
            put("deviceLabel", Build.MODEL)
        }
        return request("POST", "/v2/invites/$code/recover", body = payload)
    }

    /**
     * With approve null, no body is sent, so no Content-Type is set and nothing is written. The
     * action string is used as the last path segment.
     */
    suspend fun managerTransfer(familyId: String, userId: String, action: String, approve: Boolean? = null): JSONObject {
        val payload = approve?.let { JSONObject().put("approve", it) }
        return request("POST", "/v1/families/$familyId/manager-transfer/$action", userId = userId, body = payload)
    }

    /**
     * Always passes non-null credentials, so request adds the X-Device-ID and Authorization
     * headers and never X-User-ID.
     */
    private suspend fun secureRequest(method: String, path: String, credentials: DeviceCredentials, body: JSONObject? = null): JSONObject =
        request(method, path, body = body, credentials = credentials)

    private suspend fun request(method: String, path: String, userId: String? = null, body: JSONObject? = null, credentials: DeviceCredentials? = null): JSONObject = withContext(Dispatchers.IO) {
        val connection = (URL("${baseUrl.trimEnd('/')}$path").openConnection() as HttpURLConnection)
        try {
            connection.requestMethod = method
            // Connect and read timeouts are 6 s each. A timeout throws an IOException, which the
            // generic catch turns into status 0.
            connection.connectTimeout = 6_000
            connection.readTimeout = 6_000
            connection.setRequestProperty("Accept", "application/json")
            userId?.let { connection.setRequestProperty("X-User-ID", it) }
            credentials?.let {
                connection.setRequestProperty("X-Device-ID", it.deviceId)
                connection.setRequestProperty("Authorization", "Bearer ${it.deviceSecret}")
            }
            // The body is only written when present. It is written before responseCode is read,
            // since reading the status sends the request.
            body?.let {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer -> writer.write(it.toString()) }
            }

            val status = connection.responseCode
            // Success bodies come from inputStream and error bodies from errorStream. errorStream
            // can be null, and orEmpty then yields "".
            val response = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()
            // Any non-2xx status is logged with its body and becomes a status-specific message. A
            // 403 on a path ending in "/recover" (masterRecover) gets its own wording.
            if (status !in 200..299) {
                Log.e("MaDaQianSync", "$method $path failed: HTTP $status $response")
                throw FamilyApiException(
                    status = status,
                    userMessage = when {
                        status == 401 -> "这台设备的家庭身份已经失效，请重新恢复。"
                        status == 403 && path.endsWith("/recover") -> "家庭码或恢复码不正确，请重新确认。"
                        status == 403 -> "当前账号没有权限完成这次操作。"
                        status == 404 -> "没有找到这个家庭，请重新确认家庭码。"
                        status == 409 -> "家庭信息刚刚有更新，正在重新同步。"
                        status == 410 -> "家庭已删除，请重新创建或加入家庭。"
                        else -> "暂时无法同步，请稍后重试。"
                    },
                    body = response,
                )
            }
            // An empty or non-object 2xx body makes the JSONObject constructor throw
            // JSONException. The generic catch below turns that into status 0.
            JSONObject(response)
        } catch (error: FamilyApiException) {
            throw error
        } catch (error: Exception) {
            Log.e("MaDaQianSync", "$method $path failed", error)
            throw FamilyApiException(status = 0, userMessage = "暂时无法同步，请检查网络后重试。")
        } finally {
            // Runs on every path, success or failure, so the connection is always released.
            connection.disconnect()
        }
    }
}
