package com.calvodex.sdpod.v3api.interfaces;

import java.util.*;
import java.util.function.*;
import org.json.*;
import org.apache.commons.lang3.tuple.*;
import com.adventnet.db.persistence.metadata.*;
import com.adventnet.db.persistence.metadata.util.*;
import com.adventnet.ds.query.*;
import com.adventnet.persistence.*;
import com.calvodex.sdpod.v3api.*;
import com.calvodex.sdpod.v3api.api.validator.*;
import com.calvodex.sdpod.v3api.bean.*;
import com.calvodex.sdpod.v3api.entity.*;
import com.calvodex.sdpod.v3api.entity.metadata.*;
import com.calvodex.sdpod.v3api.etag.*;
import com.calvodex.sdpod.v3api.handler.*;
import com.calvodex.sdpod.v3api.handlerimpl.*;
import com.calvodex.sdpod.v3api.listener.*;
import com.calvodex.sdpod.v3api.message.*;
import com.calvodex.sdpod.v3api.operation.*;
import com.calvodex.sdpod.v3api.rule.*;
import com.calvodex.sdpod.v3api.rulevalidator.*;
import com.calvodex.sdpod.v3api.utils.*;
import com.calvodex.sdpod.v3api.workflow.*;
import com.calvodex.sdpod.v3api.handlerimpl.*;

public interface ApiInterface {
    public void authorizeOperation(APIRequest p0) throws Exception;
    public boolean isModuleEnabled(String p0);
    public Object getFromCache(Entity p0, Long p1) throws Exception;
    public void handleCache(Entity p0, EntityBeanObject p1, Long p2, EntityOperation p3) throws Exception;
    public void storeHTMLContentInFile(Entity p0, Long p1, Field p2, EntityBeanObject p3) throws Exception;
    public void deleteHTMLFile(Entity p0, Long p1, Field p2) throws Exception;
    public String extractTextFromHTML(String p0) throws Exception;
    public Object decrypt(String p0) throws Exception;
    public Object decrypt(String p0, Field p1) throws Exception;
    public Object getPlaceHolderReplaceValue(String p0, Field p1, EntityOperation p2) throws Exception;
    public long getTupleLimit(TupleProperty p0) throws Exception;
}
