// Raycasts two spheres and a rotated box onto every fill of the Shaders canvas. The eye sits at
// the origin and looks toward -z; the objects sit about z = -20.
#ifdef GL_ES
precision mediump float;
#endif

uniform vec2 resolution;
uniform vec3 lightLocation;
uniform vec3 sphereLocation1;
uniform vec3 sphereLocation2;
uniform float sphereRadius1;
uniform float sphereRadius2;
uniform vec3 cubeLocation;
uniform vec3 cubeSize;
uniform vec3 cubeOrientation;

mat3 rotX(float a) { float c = cos(a), s = sin(a); return mat3(1.0, 0.0, 0.0, 0.0, c, s, 0.0, -s, c); }
mat3 rotY(float a) { float c = cos(a), s = sin(a); return mat3(c, 0.0, -s, 0.0, 1.0, 0.0, s, 0.0, c); }
mat3 rotZ(float a) { float c = cos(a), s = sin(a); return mat3(c, s, 0.0, -s, c, 0.0, 0.0, 0.0, 1.0); }

// Distance along the ray to the sphere, or -1.0 on a miss.
float sphere(vec3 rd, vec3 center, float radius) {
  float b = dot(-center, rd);
  float h = b * b - (dot(center, center) - radius * radius);
  if (h < 0.0) return -1.0;
  float t = -b - sqrt(h);
  return t > 0.0 ? t : -1.0;
}

void main() {
  vec2 uv = (gl_FragCoord.xy / resolution) * 2.0 - 1.0;
  uv.x *= resolution.x / resolution.y;
  vec3 rd = normalize(vec3(uv, -2.0));

  float nearest = 1e9;
  vec3 normal = vec3(0.0);
  vec3 base = vec3(0.0);

  float t = sphere(rd, sphereLocation1, sphereRadius1);
  if (t > 0.0 && t < nearest) { nearest = t; normal = normalize(rd * t - sphereLocation1); base = vec3(0.9, 0.2, 0.2); }
  t = sphere(rd, sphereLocation2, sphereRadius2);
  if (t > 0.0 && t < nearest) { nearest = t; normal = normalize(rd * t - sphereLocation2); base = vec3(0.2, 0.4, 0.9); }

  // The box: the ray is turned into the box's own frame and met with the three slabs.
  mat3 toBox = rotX(-cubeOrientation.x) * rotY(-cubeOrientation.y) * rotZ(-cubeOrientation.z);
  vec3 ro = toBox * -cubeLocation;
  vec3 rb = toBox * rd;
  vec3 inv = 1.0 / rb;
  vec3 t1 = (-cubeSize * 0.5 - ro) * inv;
  vec3 t2 = (cubeSize * 0.5 - ro) * inv;
  vec3 tmin = min(t1, t2);
  vec3 tmax = max(t1, t2);
  float tin = max(max(tmin.x, tmin.y), tmin.z);
  float tout = min(min(tmax.x, tmax.y), tmax.z);
  if (tin < tout && tin > 0.0 && tin < nearest) {
    nearest = tin;
    vec3 n = tin == tmin.x ? vec3(-sign(rb.x), 0.0, 0.0) : tin == tmin.y ? vec3(0.0, -sign(rb.y), 0.0) : vec3(0.0, 0.0, -sign(rb.z));
    // n * toBox multiplies by the transpose, the rotation back to the world.
    normal = n * toBox;
    base = vec3(0.95, 0.8, 0.2);
  }

  if (nearest == 1e9) {
    gl_FragColor = vec4(0.15, 0.2, 0.35, 1.0);
    return;
  }
  vec3 p = rd * nearest;
  float diffuse = max(dot(normal, normalize(lightLocation - p)), 0.0);
  gl_FragColor = vec4(base * (0.15 + 0.85 * diffuse), 1.0);
}
