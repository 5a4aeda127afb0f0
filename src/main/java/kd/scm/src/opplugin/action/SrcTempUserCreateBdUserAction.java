/*
 * Creates a platform user for a registration bill through the bos_user open API, then links the
 * returned user id back to the bill. doExecute builds the request from getUserDataMap, which fills
 * fixed fields, a generated number, fields mapped by mapData and a single user type, and then
 * invokes the API. On success the bill's "user" field is set, the picture is copied to the user,
 * and the bill is saved. On failure the row errors are joined into resultMap and throwException is
 * called.
 */
package kd.scm.src.opplugin.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.BizLog;
import kd.bos.openapi.api.result.ApiSaveItemData;
import kd.bos.openapi.api.result.ApiSaveResult;
import kd.bos.openapi.api.result.ApiSaveRowErrorData;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.util.CodeRuleUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.RandomUtils;

public class SrcTempUserCreateBdUserAction extends SrcPurDataHandleAction {

    @Override
    public void doExecute() {
        String apiUrl = "/v2/base/bos_user/update";
        // The request body has a single "data" entry holding the user field map.
        Map<String, Object> requestData = new HashMap<>(2);

        DynamicObject billObj = getSourceData();

        // data数组
        requestData.put("data", getUserDataMap(billObj));
        // 调用api创建用户
        OpenApiResult result = OpenApiSdkUtil.invoke(apiUrl, requestData);
        // A null result leaves resultMap untouched and raises nothing.
        if (result != null) {
            resultMap.put("succed", true);
            resultMap.put("message", "");
            Object resultData = result.getData();
            // When the data is not a save result, success adds nothing more, and failure throws
            // with an empty message.
            if (resultData instanceof ApiSaveResult) {
                ApiSaveResult apiSaveResult = (ApiSaveResult) resultData;
                if (result.isStatus()) {
                    // Only one user is sent, so the first result item carries its id; that id
                    // string is parsed as a Long below.
                    String userIdStr = apiSaveResult.getResult().get(0).getId();

                    // 保存用户id为注册用户对应用户
                    Long userId = Long.valueOf(userIdStr);
                    BizLog.log("create bos_user id:" + userId);
                    billObj.set("user", userId);

                    //保存头像
                    updateUserPicture(userId, billObj);

                    // The bill is saved only after the user's picture has been saved.
                    SaveServiceHelper.save(new DynamicObject[] { billObj });

                } else {
                    // 调用api失败回写错误信息
                    List<ApiSaveItemData> apiSaveItemDataList = apiSaveResult.getResult();
                    // Every row message of every item is collected. With two messages "a" and "b",
                    // the stored message is "a\nb".
                    List<String> errorMessages = new ArrayList<>();
                    apiSaveItemDataList.forEach(apiSaveItemData -> {
                        List<ApiSaveRowErrorData> errors = apiSaveItemData.getErrors();
                        errors.forEach(apiSaveRowErrorData -> {
                            Set<String> rowMsg = apiSaveRowErrorData.getRowMsg();
                            errorMessages.addAll(rowMsg);
                        });
                    });
                    resultMap.put("succed", false);
                    resultMap.put("message", errorMessages.stream().collect(Collectors.joining("\n")));
                    throwException();
                }

            } else if (!result.isStatus()) {
                // 调用api失败且无保存结果
                throwException();
            }
        }

    }

    /**
     * Copies the bill's picture to the new user's picture field, and does nothing when the bill
     * has no picture.
     */
    private void updateUserPicture(Long userId, DynamicObject billObj) {
        String picture = billObj.getString("picture");
        if (StringUtils.isNotEmpty(picture)) {
            DynamicObject userObj = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
            userObj.set("picturefield", picture);
            SaveServiceHelper.save(new DynamicObject[] { userObj });
        }
    }

    private Map<String, Object> getUserDataMap(DynamicObject billObj) {
        Map<String, Object> dataMap = new HashMap<>(16);
        dataMap.put("id", 0L);

        dataMap.put("name", billObj.getString("name"));
        dataMap.put("gender", billObj.getString("sex"));
        // 获取编码
        String number = null;
        try {
            // The number comes from the coding rule for bos_user. If that call throws, a code from
            // RandomUtils is used instead, built with an empty set of existing codes.
            number = CodeRuleUtil.getCodeRule("bos_user");
        } catch (Exception e) {
            // 获取编码失败,使用随机数
            BizLog.log("get coderule exception:" + e.getMessage());
            Set<String> existsSet = new HashSet<>(1);
            number = RandomUtils.generateRandomCode(6,existsSet);
        }
        dataMap.put("number", number);
        dataMap.put("username", billObj.getString("name"));
        dataMap.put("phone", billObj.getString("telephone"));

        dataMap.put("email", billObj.getString("email"));
        //映射其它字段
        mapData(dataMap, billObj);
        // usertypes
        List<Map<String, Object>> userTypesList = new ArrayList<>(1);
        // The same fixed user type, given by id and number, is attached to every created user.
        Map<String, Object> userType2Map = new HashMap<>(2);
        userType2Map.put("id", 1733424029626517504L);
        userType2Map.put("number", "PTSRM01");
        userTypesList.add(userType2Map);
        dataMap.put("usertypes", userTypesList);
        return dataMap;
    }

    /**
     * Copies bill fields into the request map using the field mappings configured from
     * src_regexpert to bos_user. A null mapping list adds nothing.
     */
    public void mapData(Map<String, Object> dataMap, DynamicObject billObj) {
        Object mapVal;
        //反映射匹配字段值
        List<String> mapperStrList = matchFields("src_regexpert", "bos_user");
        if(null == mapperStrList) {
            return;
        }
        for(String mapStr : mapperStrList) {
            // 格式：源字段|目标字段
            if(StringUtils.isBlank(mapStr)) {
                continue;
            }
            // Each entry has the form source|target, so an entry "a|b" copies bill field a into
            // map key b. Entries that do not split into exactly two parts are skipped.
            String[] mapStrArr = mapStr.split("\\|");
            if(mapStrArr.length !=2) {
                continue;
            }
            mapVal = null;
            String sourceField = mapStrArr[0];
            String targetField = mapStrArr[1];
            // Dotted paths such as "org.name" refer to a parent's property and are skipped.
            if(sourceField.split("\\.").length > 1) {
                //不取父级属性值
                continue;
            }
            Object sourceVal = billObj.get(sourceField);
            // Null values are skipped, so they never overwrite a key that is already set.
            if(null == sourceVal) {
                continue;
            }
            // A reference field is sent as the id of the referenced object; other values are sent
            // as they are.
            if(sourceVal instanceof DynamicObject) {
                mapVal = ((DynamicObject)sourceVal).getLong("id");
            }else {
                mapVal = sourceVal;
            }
            dataMap.put(targetField, mapVal);
        }
    }

    /**
     * Returns the configured mapper strings for the two entity keys. mapData handles a null
     * return.
     */
    public List<String> matchFields(String sourceEntityKey, String targetEntityKey) {
        return PdsCommonUtils.getPropertiesFromFieldMapper2(sourceEntityKey, targetEntityKey);
    }
}
