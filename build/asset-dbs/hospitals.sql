-- assets/hospitals.sqlite: hospitals and state emergency numbers read by HospitalRepository
CREATE TABLE hospitals (id INTEGER PRIMARY KEY, name TEXT NOT NULL, tier TEXT NOT NULL, has_ed INTEGER NOT NULL,
  phone TEXT, address TEXT, suburb TEXT, state TEXT NOT NULL, postcode TEXT, lat REAL NOT NULL, lon REAL NOT NULL);
CREATE TABLE emergency_numbers (id INTEGER PRIMARY KEY, state TEXT NOT NULL, service_name TEXT NOT NULL, phone TEXT NOT NULL, category TEXT NOT NULL, notes TEXT);
INSERT INTO hospitals VALUES
 (1, 'Cobar Health Service', 'RURAL_HOSPITAL', 1, '02 6836 5000', 'Bathurst St', 'Cobar', 'NSW', '2835', -31.4960, 145.8330),
 (2, 'Broken Hill Health Service', 'REGIONAL_HOSPITAL', 1, '08 8080 1333', 'Thomas St', 'Broken Hill', 'NSW', '2880', -31.9620, 141.4590),
 (3, 'Wilcannia Multipurpose Service', 'MULTIPURPOSE_SERVICE', 0, '08 8083 8777', 'Ross St', 'Wilcannia', 'NSW', '2836', -31.5570, 143.3770),
 (4, 'Nyngan Multipurpose Service', 'MULTIPURPOSE_SERVICE', 1, '02 6832 1700', 'Cobar St', 'Nyngan', 'NSW', '2825', -31.5610, 147.1960),
 (5, 'Dubbo Base Hospital', 'REGIONAL_HOSPITAL', 1, '02 6809 6809', 'Myall St', 'Dubbo', 'NSW', '2830', -32.2470, 148.6120),
 (6, 'Dubbo Day Surgery', 'SPECIALIST_OR_DAY', 0, '02 6882 0000', 'Brisbane St', 'Dubbo', 'NSW', '2830', -32.2430, 148.6050),
 (7, 'Tennant Creek Hospital', 'RURAL_HOSPITAL', 1, '08 8962 4399', 'Schmidt St', 'Tennant Creek', 'NT', '0860', -19.6510, 134.1900);
INSERT INTO emergency_numbers (state, service_name, phone, category, notes) VALUES
 ('ALL', 'Emergency (Police, Fire, Ambulance)', '000', 'TRIPLE_ZERO', 'Works from any mobile network'),
 ('ALL', 'Healthdirect nurse line', '1800 022 222', 'NURSE_TRIAGE', '24 hours'),
 ('NSW', 'NSW SES flood and storm', '132 500', 'SES', NULL),
 ('NT', 'NT Police non-urgent', '131 444', 'POLICE', NULL);
